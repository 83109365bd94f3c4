package com.example.mycompose.ammusic

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user would, with Robolectric as its host: the host's part (AppHost), then
 * MainActivity. Once the main screen shows, it prints the texts on the screen and saves a
 * screenshot to target/start-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Robolectric has no wallpaper palette, so material3's dynamic colours come out black here;
     * the runner turns the app's own 动态颜色 setting off, as a user can in Settings.
     */
    private val fixedColours = object : ExternalResource() {
        // This rule runs outermost, so the setting is stored before the host and the activity
        // start.
        override fun before() = DataManager.setDynamicColor(RuntimeEnvironment.getApplication(), false)
    }

    /**
     * Rules start from the outside in. Colours are fixed first, then the host binds the service,
     * and only then does MainActivity launch and connect its controller.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fixedColours).around(host).around(compose)

    @Test
    fun start() {
        // Waits up to 30 000 ms for a node with the text 发现 and fails with a timeout if the main
        // screen never shows.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("发现").fetchSemanticsNodes().isNotEmpty() }
        // Lets pending recompositions and effects settle, so the texts and screenshot come from a
        // stable frame.
        compose.waitForIdle()
        // Walks each root level by level in the unmerged tree, so every Text node lists its own
        // strings. generateSequence stops at the first level with no children.
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { root -> generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten() }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
        println("Main screen texts:")
        texts.forEach { println("  $it") }
        // The path is relative to the working directory. If the target folder is missing,
        // outputStream throws.
        val file = File("target/start-screen.png")
        file.outputStream().use {
            // Only the first root is captured. PNG is lossless, so the quality of 100 has no
            // effect.
            compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: ${file.absolutePath}")
    }
}
