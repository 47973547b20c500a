package com.renvazo.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Shares each of the screen's composable lambdas as one instance. They nest: theme, then Surface,
 * then Screen.
 */
internal object ComposableSingletonsMainActivityKt {
  internal var lambda_388047355: @Composable () -> Unit = ComposableLambda(-388047355, false) {
      Screen()
  }

  internal var lambda_815921046: @Composable () -> Unit = ComposableLambda(-815921046, false) {
      // Fills the screen with the theme background so areas Screen leaves undrawn still match the
      // theme.
      Surface(modifier =
      Modifier
        .fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
      content = ComposableSingletonsMainActivityKt.lambda_388047355)
  }

  /**
   * Picks DarkColors or LightColors from the system dark-mode setting when composed.
   */
  internal var lambda_954648386: @Composable () -> Unit = ComposableLambda(-954648386, false) {
      MaterialTheme(colorScheme =
      if (isSystemInDarkTheme()) DarkColors else LightColors, content =
      ComposableSingletonsMainActivityKt.lambda_815921046)
  }

  /**
   * RowScope receivers make these usable only in row-scoped slots, such as button content.
   */
  internal var lambda_1435356552: @Composable (RowScope.() -> Unit) = ComposableLambda(-1435356552, false) {
      Text(text =
      stringResource(R.string.got_it))
  }

  internal var lambda_1258539638: @Composable (RowScope.() -> Unit) = ComposableLambda(1258539638, false) {
      Text(text =
      stringResource(R.string.background_app_settings))
  }

  internal var lambda_401056509: @Composable () -> Unit = ComposableLambda(401056509, false) {
      Text(text =
      stringResource(R.string.settings_background))
  }

  internal var lambda_1288387332: @Composable () -> Unit = ComposableLambda(-1288387332, false) {
      // Fixed at 24dp. The content description gives screen readers a label.
      Icon(painter =
      painterResource(R.drawable.ic_settings), contentDescription =
      stringResource(R.string.settings), modifier = Modifier.size(24.dp))
  }
}
