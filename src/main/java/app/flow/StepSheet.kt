/*
 * Lays out the sheet for one step: a toolbar, the step's text editor, and optional Info and Config
 * panels, with StepActions carrying the toolbar's run, stop and move callbacks. The caller owns
 * every input except the editor text. The sheet only reports clicks and edits, and it redraws with
 * whatever open flags, binding and state the caller passes back.
 */
package app.flow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.AppProfile
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.ToggleButton
import ge.devtool.app.ui.chrome.VDivider

/** What the step sheet does to its step: run, stop, and move it by a place up (-1) or down (1). */
class StepActions(val onRun: () -> Unit, val onStop: () -> Unit, val onMove: (stepId: String, by: Int) -> Unit)

/** Where the sheet stands: [Embedded] is inside the flow editor, under the editor's own header. */
enum class SheetMode { Embedded }

/**
 * The step sheet: a toolbar to run, stop and move the step, with the Info and Config toggles and the
 * device selector; the step's editable text; and the Info (details) and Config (binding) panels.
 */
@Composable
fun StepSheet(
    stepInfo: StepInfo?,
    binding: Int?,
    stepState: StepState?,
    actions: StepActions,
    onTextChange: (String) -> Unit,
    infoOpen: Boolean,
    onInfo: () -> Unit,
    configOpen: Boolean,
    onConfig: () -> Unit,
    device: Device?,
    devices: List<Device>,
    busy: Boolean,
    onRefresh: () -> Unit,
    onDevice: (Device) -> Unit,
    mode: SheetMode,
    apps: List<AppProfile> = emptyList(),
    flows: List<AppModel> = emptyList(),
    app: AppModel? = null,
    flow: FlowModel? = null,
    onSelect: (Int) -> Unit = {},
) {
    // Keyed on the step id: moving to another step reseeds the text from its defaultText, or empty
    // text when there is no step, while later defaultText changes for the same id are ignored.
    val text = remember(stepInfo?.id) { mutableStateOf(stepInfo?.defaultText.orEmpty()) }
    val preview = rememberScreenPreview(device, "")
    Column(Modifier.fillMaxSize().background(ConductorChromeTokens.bg2)) {
        Row(
            Modifier.fillMaxWidth().height(ConductorChromeTokens.toolbarHeight).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null stepState counts as not running, and with no step the second argument is
            // false; RunControlsTest shows a disabled Run click reaches no callback.
            RunSplitButton(stepState == StepState.Running, stepInfo != null, actions.onRun, onStop = actions.onStop)
            // The move buttons exist only for a real step, so onMove never receives a null id.
            stepInfo?.let { step ->
                GhostActionButton("Move up") { actions.onMove(step.id, -1) }
                GhostActionButton("Move down") { actions.onMove(step.id, 1) }
            }
            Spacer(Modifier.weight(1f))
            DeviceSelector(devices, busy, onRefresh, device, onDevice)
            ToggleButton(onInfo, infoOpen) { Text("Info") }
            ToggleButton(onConfig, configOpen) { Text("Config") }
        }
        HDivider()
        Row(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Local state is set before onTextChange, so the editor shows the edit even if the
                // caller never feeds it back.
                FlowTextEditor(text.value, { text.value = it; onTextChange(it) }, preview, Modifier.fillMaxSize(), apps, flow = flow)
            }
            // Both panels may be open at once, each to the right of the editor, which keeps the
            // remaining width.
            if (infoOpen) {
                VDivider()
                SidePanel("Step info", onInfo) {
                    // Null values print as "—" and a null state as Idle, so all five rows always
                    // appear, for example "State: Running".
                    listOf(
                        "Step" to stepInfo?.id,
                        "Title" to stepInfo?.title,
                        "State" to (stepState ?: StepState.Idle).name,
                        "App" to app?.name,
                        "Flow" to flow?.name,
                    ).forEach { (label, value) ->
                        Text("$label: ${value ?: "—"}", color = ConductorChromeTokens.textDim, fontSize = 12.sp)
                    }
                }
            }
            if (configOpen) {
                VDivider()
                SidePanel("Binding", onConfig) {
                    if (flows.isEmpty()) Text("No flows", color = ConductorChromeTokens.textFaint, fontSize = 12.sp)
                    // binding indexes flows: with binding 0 and flows smoke and full, the rows
                    // read "● smoke" and "○ full", and clicking the second calls onSelect(1); a
                    // null or out-of-range binding marks no row.
                    flows.forEachIndexed { index, bound -> PanelItem("${if (index == binding) "●" else "○"} ${bound.name}") { onSelect(index) } }
                }
            }
        }
    }
}
