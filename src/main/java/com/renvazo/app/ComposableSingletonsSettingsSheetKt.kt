/*
 * Holds string-resource labels as composable lambdas. Three take a RowScope receiver for row-based
 * slots such as button content, and two plain ones supply title and hint text, each resolved at
 * composition.
 */
package com.renvazo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsSettingsSheetKt {
  internal var gotItLabel: @Composable (RowScope.() -> Unit) = {
      Text(text =
      stringResource(R.string.got_it))
  }

  internal var promoTitle: @Composable () -> Unit = {
      Text(text =
      stringResource(R.string.settings_promo))
  }

  internal var promoHintLabel: @Composable () -> Unit = {
      Text(text =
      stringResource(R.string.promo_hint))
  }

  /**
   * Apply and cancel labels form the action pair for the promo prompt.
   */
  internal var applyLabel: @Composable (RowScope.() -> Unit) = {
      Text(text =
      stringResource(R.string.promo_apply))
  }

  internal var cancelLabel: @Composable (RowScope.() -> Unit) = {
      Text(text =
      stringResource(R.string.cancel))
  }
}
