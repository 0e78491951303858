package com.example.andrewselectricalplanner.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: the workspace stand-in on a free port, MainActivity under Robolectric, the
 * first screen's texts printed and a picture of it written to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheHomeScreen() {
        println("Workspace server stand-in: ${WorkspaceSync.baseUrl}")
        fun printTexts(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.children.forEach(::printTexts)
        }
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        listOf("Company", "Email", "Password", "Log In", "Check Server", "Create Profile", "Bend Calc",
            "Fraction Calc", "Open PDF").forEach { compose.onNodeWithText(it).performScrollTo().assertIsDisplayed() }
        val decor = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/home-screen.png")
    }
}
