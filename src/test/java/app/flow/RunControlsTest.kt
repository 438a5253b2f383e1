/*
 * Tests the run split button's menu order, closing, stop and disabled Run, and checks
 * summaryText's header strings for each EditorTarget.
 */
package app.flow

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.flow.EditorTarget.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class RunControlsTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun runSplitButtonMenuStopAndDisabled() {
        val calls = mutableListOf<String>()
        // Snapshot state, so flipping these mid-test recomposes the same button.
        var running by mutableStateOf(false)
        var enabled by mutableStateOf(true)
        rule.setContent {
            RunSplitButton(
                running, enabled, onRun = { calls += "run" }, onRunRestart = { calls += "restart" },
                onHistory = { calls += "history" }, onCoverage = { calls += "coverage" }, onStop = { calls += "stop" },
            )
        }
        rule.onNodeWithContentDescription("Run options").performClick()
        rule.onNodeWithText("Run with restart").assertExists()
        rule.onNodeWithText("Run Mutation").assertDoesNotExist()
        // Comparing top edges proves the menu order: restart above coverage above History.
        val top = { label: String -> rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Run with restart") < top("Run with coverage") && top("Run with coverage") < top("History"))
        rule.onNodeWithText("History").performClick()
        // Choosing an item must close the menu, so the run.menu node is gone.
        rule.onNodeWithTag("run.menu").assertDoesNotExist()

        running = true
        rule.onNodeWithTag("run.stop").performClick()
        running = false
        enabled = false
        // With enabled false, this click records nothing; the list ends with only history and
        // stop.
        rule.onNodeWithText("Run").performClick()
        assertEquals(listOf("history", "stop"), calls)
    }

    @Test
    fun summaryTextNamesWhereTheFlowLives() {
        // A null folder prints as root, one step is singular and zero is plural.
        assertEquals("Unit · root · 1 step", summaryText(UnitFlow("s"), null, 1, null))
        assertEquals("Unit · auth · 0 steps", summaryText(UnitFlow("s"), "auth", 0, null))
        // An inline flow adds "not saved as a unit"; scenario targets say "scenario", and chain
        // targets use the name passed in.
        assertEquals(
            "Inline flow in Checkout · 3 steps · not saved as a unit",
            summaryText(InlineFlow("", "retry", "Checkout", "c1"), null, 3, null),
        )
        assertEquals("Inline flow in scenario · 2 steps", summaryText(ScenarioFlow("c1", "k"), null, 2, null))
        assertEquals("Inline flow in Nightly · 2 steps", summaryText(ChainFlow("p1", "k"), null, 2, "Nightly"))
    }
}
