/*
 * Reads the dark mode setting anew in every onCreate, so a change to it shows in activities
 * created afterwards, while activities already running keep the theme they started with.
 */
package com.alrefen.shared.activity

import android.os.Bundle
import com.alrefen.shared.image.SettingsStore

/**
 * Base activity whose theme follows the dark mode setting: [darkThemeId] when it is on, else
 * [lightThemeId], set before the content view is built.
 */
abstract class BaseThemedActivity : BaseActivity() {

    protected abstract val darkThemeId: Int

    protected abstract val lightThemeId: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(if (SettingsStore.darkMode) darkThemeId else lightThemeId)
        super.onCreate(savedInstanceState)
    }
}
