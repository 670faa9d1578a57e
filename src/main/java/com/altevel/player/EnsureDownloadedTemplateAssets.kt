/*
 * Resolves a template's assets, passing the restored response's device token to the activity.
 */
package com.altevel.player

internal suspend fun ensureDownloadedTemplateAssets(
    activity: MainActivity,
    template: DisplayTemplate,
    restored: PlayerResponse
): TemplateAssets {
    return activity.ensureTemplateAssets(template, restored.deviceToken)
}
