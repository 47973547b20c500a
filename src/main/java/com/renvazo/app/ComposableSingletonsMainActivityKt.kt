/*
 * Holds composable lambdas kept as fields and nested in a fixed chain: appContent picks a colour
 * scheme and wraps surfaceContent, which fills the screen with the background colour and hosts
 * screenContent, which calls Screen(). The other fields are text labels and an icon built from
 * resources at composition time.
 */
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

internal object ComposableSingletonsMainActivityKt {
  internal var screenContent: @Composable () -> Unit = {
      Screen()
  }

  internal var surfaceContent: @Composable () -> Unit = {
      Surface(modifier =
      Modifier
        .fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
      content = ComposableSingletonsMainActivityKt.screenContent)
  }

  /**
   * DarkColors is used when the system reports dark theme, otherwise LightColors; the choice is
   * read on each composition.
   */
  internal var appContent: @Composable () -> Unit = {
      MaterialTheme(colorScheme =
      if (isSystemInDarkTheme()) DarkColors else LightColors, content =
      ComposableSingletonsMainActivityKt.surfaceContent)
  }

  /**
   * The RowScope receiver lets these labels fill slots that expect row content, such as Material
   * button bodies.
   */
  internal var gotItLabel: @Composable (RowScope.() -> Unit) = {
      Text(text =
      stringResource(R.string.got_it))
  }

  internal var appSettingsLabel: @Composable (RowScope.() -> Unit) = {
      Text(text =
      stringResource(R.string.background_app_settings))
  }

  internal var backgroundHintTitle: @Composable () -> Unit = {
      Text(text =
      stringResource(R.string.settings_background))
  }

  /**
   * Fixed 24 dp size; the content description comes from a string resource for accessibility.
   */
  internal var settingsIcon: @Composable () -> Unit = {
      Icon(painter =
      painterResource(R.drawable.ic_settings), contentDescription =
      stringResource(R.string.settings), modifier = Modifier.size(24.dp))
  }
}
