/*
 * Drives the flow editor dialog through Compose UI tests: each test shows it for one EditorTarget,
 * clicks, types or presses keys, then compares the ordered callback records in calls with the
 * expected list. EditorState is snapshot state, and its text, run and device callbacks write an
 * updated copy back, so the dialog recomposes as under a real caller. Device screens come from
 * text files in a temporary directory that show writes before composing.
 */
package app.flow

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import app.flow.EditorTarget.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import java.io.File
import kotlin.io.path.createTempDirectory

/**
 * performKeyInput, withKeyDown and pressKey are experimental test APIs and need this opt-in.
 */
@OptIn(ExperimentalTestApi::class)
class FlowEditorDialogTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Each assertion compares the whole list, so an extra, missing or reordered callback fails the
     * test.
     */
    private val calls = mutableListOf<String>()
    /**
     * Snapshot state, so the dismiss callback setting it false removes the dialog from
     * composition.
     */
    private var open by mutableStateOf(true)
    private val screens = createTempDirectory().toFile()
    private val devices = listOf("pixel", "tablet").map { StandInDevice(it, "android", File(screens, it)) }
    /**
     * onText replaces steps with one StepInfo holding the new text, and onRun marks the step
     * Running, which the Info panel later shows. prompt always answers "saved", which then reaches
     * the edit callback.
     */
    private var state: EditorState by mutableStateOf(
        EditorState(
            steps = listOf(StepInfo("s1", "Log in", "- launch: app\n")),
            details = mapOf("s1" to StepDetail("auth")),
            commands = listOf(Command("c1", "Checkout", "Buys one", mapOf("k" to Arg("steps", "- back\n")))),
            procedures = listOf(Command("p1", "Nightly", null, mapOf("k" to Arg("setup", "")))),
            device = devices[0],
            devices = devices,
            currentFlow = FlowModel("smoke"),
            callbacks = EditorCallbacks(
                onText = { id, text ->
                    calls += "text $id $text"
                    state = state.copy(steps = listOf(StepInfo(id, "Log in", text)))
                },
                onCommandArgEdit = { id, key, name, value -> calls += "command $id $key $name $value" },
                onProcedureArgEdit = { id, key, name, value -> calls += "procedure $id $key $name $value" },
                onRun = { calls += "run $it"; state = state.copy(stepStates = mapOf(it to StepState.Running)) },
                onStop = { calls += "stop $it" },
                onMove = { id, by -> calls += "move $id $by" },
                onRefresh = { calls += "refresh" },
                onDevice = { calls += "device ${it.serial}"; state = state.copy(device = it) },
                onSelect = { id, index -> calls += "select $id $index" },
                prompt = { title, default, description, text -> calls += "prompt $title $default $description $text"; "saved" },
            ),
        )
    )

    /**
     * Screen files are rewritten per test: pixel shows "Login" and "Sign in", and tablet shows
     * "Home".
     */
    private fun show(target: EditorTarget) {
        File(screens, "pixel").writeText("Login\nSign in\n")
        File(screens, "tablet").writeText("Home\n")
        // The compose rule takes setContent once per test, so reopening flips open instead of
        // calling show again.
        rule.setContent {
            if (open) {
                FlowEditorDialog(
                    state, target, { open = false; calls += "dismiss" }, { calls += "edit $it" },
                    flows = listOf(AppModel("smoke"), AppModel("full")), app = AppModel("Shop"),
                )
            }
        }
    }

    /**
     * Waiting first lets the closing recomposition finish, so the dialog truly leaves composition
     * before open turns true again.
     */
    private fun reopen() {
        rule.waitForIdle()
        open = true
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Polls for up to 5000 ms; the screen entries are not expected on the first frame.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun unitStepEditsLiveRunsAndOpensTheFullEditor() {
        show(UnitFlow("s1"))
        rule.onNodeWithText("Unit · auth · 1 step").assertExists()
        rule.onNodeWithText("Log in").assertExists()
        rule.onNodeWithTag("flow.text").performTextReplacement("- launch: app\n- back\n")
        rule.onNodeWithText("Unit · auth · 2 steps").assertExists()
        rule.onNodeWithTag("flow.text").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Enter) } }
        click("Open full editor ↗")
        assertEquals(listOf("text s1 - launch: app\n- back\n", "run s1", "edit s1", "dismiss"), calls)
    }

    @Test
    fun scenarioAndChainArgumentsEditLive() {
        // Target is state, so assigning it re-targets the same composed dialog; p2 has no
        // procedure, hence "(missing)".
        var target by mutableStateOf<EditorTarget>(ScenarioFlow("c1", "k"))
        rule.setContent { FlowEditorDialog(state, target, {}) }
        rule.onNodeWithText("steps").assertExists()
        rule.onNodeWithText("Inline flow in Checkout · 1 step").assertExists()
        rule.onNodeWithTag("flow.text").assertTextEquals("- back\n").performTextReplacement("- tap: \"A\"\n- back\n")
        rule.onNodeWithText("2 commands").assertExists()
        target = ChainFlow("p1", "k")
        rule.onNodeWithTag("flow.text").performTextReplacement("- back\n")
        target = ChainFlow("p2", "k")
        rule.onNodeWithText("(missing)").assertExists()
        // Only the two text replacements produce records; changing the target itself calls
        // nothing.
        assertEquals(listOf("command c1 k steps - tap: \"A\"\n- back\n", "procedure p1 k setup - back\n"), calls)
    }

    @Test
    fun inlineStepsStayLocalUntilSavedAsAFlow() {
        // No text record comes before the prompt, so inline edits stay local; the prompt receives
        // the edited text, and its result goes to the edit callback.
        show(InlineFlow("- back\n", "Retry on error, then give up", "Checkout", "c1"))
        rule.onNodeWithTag("flow.text").performTextReplacement("- wait: 1\n")
        click("Save as flow…")
        assertEquals(listOf("prompt Inline Retry on error, then null Buys one - wait: 1\n", "edit saved", "dismiss"), calls)
    }

    @Test
    fun cancelRestoresWhileCloseEscapeAndScrimKeepEdits() {
        show(UnitFlow("s1"))
        rule.onNodeWithTag("flow.text").performTextReplacement("- back\n")
        click("Cancel")
        assertEquals(listOf("text s1 - back\n", "text s1 - launch: app\n", "dismiss"), calls)
        calls.clear()
        reopen()
        rule.onNodeWithTag("flow.text").assertTextEquals("- launch: app\n").performTextReplacement("- back\n")
        click("Done")
        reopen()
        rule.onNodeWithTag("flow.text").performClick().performKeyInput { pressKey(Key.Escape) }
        reopen()
        // A negative offset from the dialog node's corner lands outside it, on whatever covers the
        // rest of the window.
        rule.onNodeWithTag("scenario.flowEditor").performTouchInput { click(Offset(-10f, -10f)) }
        reopen()
        rule.onNodeWithText("Unit · auth · 1 step").performClick()
        rule.onNodeWithContentDescription("Close").performClick()
        assertEquals(listOf("text s1 - back\n", "dismiss", "dismiss", "dismiss", "dismiss"), calls)
    }

    @Test
    fun stepSheetRunsStopsBindsMovesAndShowsInfo() {
        show(UnitFlow("s1"))
        click("Run")
        click("Stop")
        click("Move up")
        click("Config")
        click("○ full")
        click("Info")
        listOf("Step: s1", "Title: Log in", "State: Running", "App: Shop", "Flow: smoke").forEach { rule.onNodeWithText(it).assertExists() }
        assertEquals(listOf("run s1", "stop s1", "move s1 -1", "select s1 1"), calls)
    }

    @Test
    fun catalogAndScreenInsertAtTheCursor() {
        show(ScenarioFlow("c1", "k"))
        rule.onNodeWithText("1 commands").assertExists()
        click("Commands")
        click("Tap")
        click("Screen")
        waitFor("Sign in")
        click("Sign in")
        click("tablet")
        waitFor("Home")
        rule.onNodeWithContentDescription("Refresh devices").performClick()
        state = state.copy(device = null)
        rule.onNodeWithText("No device").assertExists()
        assertEquals(
            listOf(
                "command c1 k steps - tap: \"text\"\n- back\n",
                "command c1 k steps - tap: \"text\"\n- tap: \"Sign in\"\n- back\n",
                "device tablet",
                "refresh",
            ),
            calls,
        )
    }
}
