package app.flow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import app.flow.EditorTarget.*
import ge.devtool.app.model.AppProfile
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import kotlin.io.path.createTempDirectory

/** The caller's part: run controls and the flow editor over a small state of its own. */
fun main() {
    val screens = createTempDirectory("screens").toFile()
    File(screens, "pixel").writeText("Login\nEmail\nPassword\nSign in\n")
    File(screens, "tablet").writeText("Home\nSearch\nSettings\n")
    // A new list on every refresh, so the editor reads the screens again; "emulator" has no screen file.
    val standIns = { listOf("pixel", "tablet", "emulator").map { StandInDevice(it, "android", File(screens, it)) } }
    val first = standIns()
    application {
        Window(onCloseRequest = ::exitApplication, title = "Flow editor example") {
            val scope = rememberCoroutineScope()
            var running by remember { mutableStateOf(false) }
            var target by remember { mutableStateOf<EditorTarget?>(null) }
            var state by remember {
                mutableStateOf(
                    EditorState(
                        steps = listOf(StepInfo("login", "Log in", "- launch: app\n- tap: \"Email\"\n")),
                        details = mapOf("login" to StepDetail("auth")),
                        commands = listOf(Command("c1", "Checkout", "Buys one item", mapOf("flow" to Arg("steps", "- tap: \"Buy\"\n")))),
                        procedures = listOf(Command("p1", "Nightly", "Runs every night", mapOf("flow" to Arg("setup", "- back\n")))),
                        device = first[0],
                        devices = first,
                        currentFlow = FlowModel("smoke"),
                    )
                )
            }
            fun args(list: List<Command>, id: String, key: String, value: String) =
                list.map { if (it.id == id) it.copy(args = it.args + (key to it.args.getValue(key).copy(value = value))) else it }
            val callbacks = EditorCallbacks(
                onText = { id, text ->
                    println("onText $id: $text")
                    state = state.copy(steps = state.steps.map { if (it.id == id) it.copy(defaultText = text) else it })
                },
                onCommandArgEdit = { id, key, name, value ->
                    println("onCommandArgEdit $id $key $name: $value")
                    state = state.copy(commands = args(state.commands, id, key, value))
                },
                onProcedureArgEdit = { id, key, name, value ->
                    println("onProcedureArgEdit $id $key $name: $value")
                    state = state.copy(procedures = args(state.procedures, id, key, value))
                },
                onRun = { println("onRun $it"); state = state.copy(stepStates = state.stepStates + (it to StepState.Running)) },
                onStop = { println("onStop $it"); state = state.copy(stepStates = state.stepStates + (it to StepState.Idle)) },
                onMove = { id, by -> println("onMove $id by $by") },
                onRefresh = {
                    println("onRefresh")
                    state = state.copy(busy = true)
                    scope.launch {
                        delay(500)
                        val devices = standIns()
                        state = state.copy(busy = false, devices = devices, device = devices.find { it.serial == state.device?.serial })
                    }
                },
                onDevice = { println("onDevice ${it.serial}"); state = state.copy(device = it) },
                onSelect = { id, index -> println("onSelect $id $index"); state = state.copy(bindings = state.bindings + (id to index)) },
                prompt = { title, default, description, text ->
                    println("prompt $title, $default, $description: $text")
                    title
                },
            )
            Column(
                Modifier.fillMaxSize().background(ConductorChromeTokens.bg1).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                RunSplitButton(
                    running, true,
                    onRun = { println("Run"); running = true },
                    onRunRestart = { println("Run with restart"); running = true },
                    onMutation = { println("Run Mutation") },
                    onHistory = { println("History") },
                    onCoverage = { println("Run with coverage"); running = true },
                    onStop = { println("Stop"); running = false },
                )
                GhostActionButton("Unit-flow step") { target = UnitFlow("login") }
                GhostActionButton("Inline steps") { target = InlineFlow("- back\n", "Retry on error", "Checkout", "c1", "p1") }
                GhostActionButton("Scenario argument") { target = ScenarioFlow("c1", "flow") }
                GhostActionButton("Chain argument") { target = ChainFlow("p1", "flow") }
            }
            target?.let {
                FlowEditorDialog(
                    state.copy(callbacks = callbacks), it, onDismiss = { target = null },
                    onEdit = { name -> println("onEdit $name") },
                    apps = listOf(AppProfile("Shop")),
                    flows = listOf(AppModel("smoke"), AppModel("regression")),
                    app = AppModel("Shop"),
                )
            }
        }
    }
}
