package com.altevel.player.host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Host stand-in: reads and drives what an activity shows under Robolectric, as a person would see
// and touch it: its Compose semantics and its plain views, in the activity and its dialogs.

object Screen {
    /** Runs the main looper in 50 ms steps of the host's clock while network threads work. */
    fun pump(millis: Long) {
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            left -= 50
        }
    }

    /** Pumps until [condition] holds, failing after [millis] of the host's clock. */
    fun until(millis: Long = 30_000, condition: () -> Boolean) {
        var left = millis
        while (!condition()) {
            check(left > 0) { "Timed out; the screen shows ${texts(current)}" }
            pump(50)
            left -= 50
        }
    }

    lateinit var current: Activity

    private fun roots(activity: Activity): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun nodes(activity: Activity): List<SemanticsNode> = roots(activity).flatMap(::views)
        .filterIsInstance<ViewRootForTest>()
        .flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    private fun text(node: SemanticsNode): String? =
        (node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
            ?: node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text shown: Compose texts and the plain TextViews of the activity and its dialogs. */
    fun texts(activity: Activity): List<String> =
        nodes(activity).mapNotNull(::text) +
            roots(activity).flatMap(::views).filter { it.isShown && it is android.widget.TextView }
                .map { (it as android.widget.TextView).text.toString() }

    fun shows(activity: Activity, value: String): Boolean = texts(activity).any { it.contains(value) }

    /** The node whose own text (or a child's, for a button) is [label]. */
    fun node(activity: Activity, label: String): SemanticsNode = nodes(activity).first { node ->
        text(node) == label || (node.config.getOrNull(SemanticsActions.OnClick) != null &&
            all(node).any { text(it) == label })
    }.let { found -> if (found.config.getOrNull(SemanticsActions.OnClick) == null) found.parent?.takeIf { it.config.getOrNull(SemanticsActions.OnClick) != null } ?: found else found }

    fun enabled(node: SemanticsNode): Boolean = node.config.getOrNull(SemanticsProperties.Disabled) == null

    fun click(activity: Activity, label: String) {
        node(activity, label).config[SemanticsActions.OnClick].action!!.invoke()
        pump(100)
    }

    fun type(activity: Activity, fieldLabel: String, value: String) {
        val field = nodes(activity).first { n -> n.config.getOrNull(SemanticsActions.SetText) != null &&
            (text(n) == fieldLabel || all(n).any { text(it) == fieldLabel } || n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == fieldLabel } == true) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        pump(100)
    }

    /** Presses the shown plain view (a button of a dialog, say) whose text is [label]. */
    fun press(activity: Activity, label: String) {
        roots(activity).flatMap(::views).first { it.isShown && it is android.widget.TextView && it.text.toString() == label }.performClick()
        pump(100)
    }

    /** The shown plain views of the activity and its dialogs. */
    fun views(activity: Activity): List<View> = roots(activity).flatMap(::views).filter { it.isShown }
}
