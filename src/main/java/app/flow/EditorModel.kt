package app.flow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton

/** What the flow editor opens on. Targets are remember keys, so they compare by value. */
sealed class EditorTarget {
    /** A step of a unit flow. */
    data class UnitFlow(val stepId: String) : EditorTarget()

    /** Steps written inline in [parent], not saved as a unit. */
    data class InlineFlow(
        val text: String,
        val label: String,
        val parent: String,
        val commandId: String,
        val procedureId: String? = null,
    ) : EditorTarget()

    /** The flow held by a scenario command's argument. */
    data class ScenarioFlow(val commandId: String, val argKey: String) : EditorTarget()

    /** The flow held by a chain procedure's argument. */
    data class ChainFlow(val procedureId: String, val argKey: String) : EditorTarget()
}

/** A step: [title] names it, [defaultText] is its flow text. */
data class StepInfo(val id: String, val title: String, val defaultText: String)

/** Where a step lives: [unitName] names its unit. */
data class StepDetail(val unitName: String)

data class Arg(val name: String, val value: String)

/** A scenario command or a chain procedure, with its arguments keyed by argKey. */
data class Command(
    val id: String,
    val title: String?,
    val description: String? = null,
    val args: Map<String, Arg> = emptyMap(),
)

data class AppModel(val name: String)

data class FlowModel(val name: String)

enum class StepState { Idle, Running }

/** The editor's callbacks, handed in by the caller; one left out does nothing. */
class EditorCallbacks(
    val onText: (stepId: String, text: String) -> Unit = { _, _ -> },
    val onCommandArgEdit: (commandId: String, argKey: String, argName: String, value: String) -> Unit = { _, _, _, _ -> },
    val onProcedureArgEdit: (procedureId: String, argKey: String, argName: String, value: String) -> Unit = { _, _, _, _ -> },
    val onRun: (stepId: String) -> Unit = {},
    val onStop: (stepId: String) -> Unit = {},
    /** Moves a step by [by] places: -1 up, 1 down. */
    val onMove: (stepId: String, by: Int) -> Unit = { _, _ -> },
    val onRefresh: () -> Unit = {},
    val onDevice: (Device) -> Unit = {},
    /** Binds the step to the flow at [index]. */
    val onSelect: (stepId: String, index: Int) -> Unit = { _, _ -> },
    /** Saves [text] as a flow and returns the name it was saved under. */
    val prompt: (title: String, default: String?, description: String?, text: String) -> String =
        { title, _, _, _ -> title },
)

/** What the editor shows, handed in by the caller. */
data class EditorState(
    val steps: List<StepInfo> = emptyList(),
    val details: Map<String, StepDetail> = emptyMap(),
    val commands: List<Command> = emptyList(),
    val procedures: List<Command> = emptyList(),
    /** The index of the flow each step is bound to. */
    val bindings: Map<String, Int> = emptyMap(),
    val stepStates: Map<String, StepState> = emptyMap(),
    val device: Device? = null,
    val devices: List<Device> = emptyList(),
    val busy: Boolean = false,
    val currentFlow: FlowModel? = null,
    val callbacks: EditorCallbacks = EditorCallbacks(),
) {
    fun stepInfo(id: String) = steps.find { it.id == id }
    fun stepDetail(id: String) = details[id]
    fun command(id: String) = commands.find { it.id == id }
    fun procedure(id: String) = procedures.find { it.id == id }
    fun binding(stepId: String) = bindings[stepId]
}

/** The editor field a target gets. */
sealed class FieldSpec

class InputFieldSpec(val text: String, val onTextChange: (String) -> Unit, val binding: Int?) : FieldSpec()

class PlainTextFieldSpec(val text: String, val onChange: (String) -> Unit) : FieldSpec()

object StepCounter {
    /** The number of steps in a flow text: lines whose first non-blank characters are "- ". */
    fun count(text: String): Int = text.lines().count { it.trimStart().startsWith("- ") }
}

/** The editor's footer: Cancel restores, Done closes. */
@Composable
fun EditorFooter(onCancel: () -> Unit, onDone: () -> Unit, isUnit: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isUnit) Text("Ctrl+Enter runs the step", color = ConductorChromeTokens.textMuted, fontSize = 11.sp)
        Spacer(Modifier.weight(1f))
        GhostActionButton("Cancel", onCancel)
        GhostActionButton("Done", onDone)
    }
}
