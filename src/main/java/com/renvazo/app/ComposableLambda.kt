package com.renvazo.app

/** Keeps one instance of a composable lambda for the ComposableSingletons objects. */
internal fun <T> ComposableLambda(key: Int, tracked: Boolean, block: T): T = block
