/*
 * Display states of the main toggle, derived from tunnel and UI flags.
 */
package com.renvazo.app

enum class Phase { Preparing, Off, Connecting, Disconnecting, On, Error }
