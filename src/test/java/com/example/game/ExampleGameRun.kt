/*
 * Drives the example game once under Robolectric, which creates GameApplication, and so its init
 * step, before the test runs. Building the activity runs every job step. The test then idles the
 * main looper, sends a new intent, lists the started screens, reads the MyWorker state and
 * destroys the activity. The steps print; nothing is asserted.
 */
package com.example.game

import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import com.example.ad_lib.firebase.MyWorker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Runs the example game under Robolectric and prints what happens: `mvn -B test -Dtest=ExampleGameRun`. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GameApplication::class)
class ExampleGameRun {
    @Test
    fun runTheGame() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup()
        step("run main looper 3 s") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) }
        step("push click") { game.newIntent(Intent().putExtra("", "push-42")).let { "delivered" } } // the extra's name is a hidden (empty) string
        // nextStartedActivity removes one recorded intent per call and gives null once none is
        // left, which ends the sequence.
        step("screens started") { generateSequence { shadowOf(game.get().application).nextStartedActivity }.map { it.component?.className ?: it.toString() }.toList() }
        step("J23 MyWorker state") { WorkManager.getInstance(game.get()).getWorkInfosByTag(MyWorker::class.java.name).get().map { it.state } }
        game.pause().stop().destroy()
        println("[game] done")
    }
}
