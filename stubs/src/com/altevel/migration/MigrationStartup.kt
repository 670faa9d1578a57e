// Stand-in: the migration module that owns MigrationStartup is not part of this repository.
// This plain replacement lets start-up go on: no migration ever takes over.
package com.altevel.migration

import android.app.Activity

object MigrationStartup {
    /** Returns whether a migration takes over the activity's start; this stand-in never does. */
    fun enter(activity: Activity): Boolean = false
}
