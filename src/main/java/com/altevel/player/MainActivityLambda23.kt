package com.altevel.player

internal class MainActivityLambda23(
    private val `$player`: androidx.media3.exoplayer.ExoPlayer,
    private val `$activity`: MainActivity,
    private val `$item`: PlaylistItem,
    private val `$mediaSplitStarted`: androidx.compose.runtime.State<Boolean>,
    private val `$customSplitFinished`: androidx.compose.runtime.MutableState<Boolean>,
    private val `$customSplitFullscreen`: androidx.compose.runtime.State<Boolean>
) : kotlin.jvm.functions.Function1<androidx.compose.runtime.DisposableEffectScope, androidx.compose.runtime.DisposableEffectResult> {
    /**
     * Fits the DisposableEffect body shape: it takes the effect scope, passed last as p1, and must
     * return a DisposableEffectResult.
     */
    override fun invoke(p1: androidx.compose.runtime.DisposableEffectScope) = MainActivity.runLambda23(`$player`, `$activity`, `$item`, `$mediaSplitStarted`, `$customSplitFinished`, `$customSplitFullscreen`, p1)
}
