package com.renvazo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Shared text lambdas for the settings sheet. The RowScope ones fit row-scoped slots such as
 * buttons.
 */
internal object ComposableSingletonsSettingsSheetKt {
  internal var lambda_764417329: @Composable (RowScope.() -> Unit) = ComposableLambda(-764417329, false) {
      Text(text =
      stringResource(R.string.got_it))
  }

  internal var lambda_1433407611: @Composable () -> Unit = ComposableLambda(1433407611, false) {
      Text(text =
      stringResource(R.string.settings_promo))
  }

  /**
   * Plain slot content with no receiver, unlike the apply and cancel labels below.
   */
  internal var lambda_1629164523: @Composable () -> Unit = ComposableLambda(1629164523, false) {
      Text(text =
      stringResource(R.string.promo_hint))
  }

  internal var lambda_1185005912: @Composable (RowScope.() -> Unit) = ComposableLambda(1185005912, false) {
      Text(text =
      stringResource(R.string.promo_apply))
  }

  internal var lambda_266623569: @Composable (RowScope.() -> Unit) = ComposableLambda(266623569, false) {
      Text(text =
      stringResource(R.string.cancel))
  }
}
