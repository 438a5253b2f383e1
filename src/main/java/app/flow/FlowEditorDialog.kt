/*
 * Shows a full-screen modal that edits the text behind one editor target: a unit step's default
 * text, an inline snippet, or a scenario command or chain procedure argument. FlowEditorDialog
 * resolves the target against EditorState, seeds a local text state, and builds a FieldSpec: an
 * InputFieldSpec leads to StepSheet, a PlainTextFieldSpec to CommandList. Each keystroke updates
 * the local text and, for every target except inline ones, is pushed through state.callbacks at
 * once, so cancel works by writing the remembered opening value back. CommandList shares one
 * EditorController between the text editor and its side panels, so snippets inserted from them
 * land at the editor's cursor.
 */
package app.flow

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ge.devtool.app.model.AppProfile
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.ToggleButton
import ge.devtool.app.ui.chrome.VDivider
import ge.devtool.app.ui.chrome.escapeToDismiss
import ge.devtool.app.ui.chrome.swallowTaps
import ge.devtool.app.ui.chrome.uiId

/**
 * Modal flow editor: scrim, header, either the step sheet (unit flows) or
 * the plain-text editor, and the footer row. Edits are committed live; the
 * footer's cancel restores the value the dialog opened with.
 */
@Composable
fun FlowEditorDialog(
    state: EditorState,
    target: EditorTarget,
    onDismiss: () -> Unit,
    onEdit: (String) -> Unit = {},
    apps: List<AppProfile> = emptyList(),
    flows: List<AppModel> = emptyList(),
    app: AppModel? = null,
    flow: FlowModel? = null,
) {
    // Only unit targets yield step info; for any other target, or a step id that state.stepInfo
    // cannot resolve, this is null and the dialog falls back to empty text.
    val stepInfo = (target as? EditorTarget.UnitFlow)?.stepId?.let(state::stepInfo)
    // The detail is looked up by the resolved info's id, so it is null whenever stepInfo is.
    val stepDetail = stepInfo?.id?.let(state::stepDetail)
    // Bound only for scenario and chain targets; null when the command or procedure is not found
    // or has no entry under argKey, and then edits stay in the local text and are never written
    // back.
    val arg = when (target) {
        is EditorTarget.ScenarioFlow -> state.command(target.commandId)?.args?.get(target.argKey)
        is EditorTarget.ChainFlow -> state.procedure(target.procedureId)?.args?.get(target.argKey)
        else -> null
    }
    // Passed to the header beside the argument name; null for unit and inline targets.
    val title = when (target) {
        is EditorTarget.ScenarioFlow -> state.command(target.commandId)?.title
        is EditorTarget.ChainFlow -> state.procedure(target.procedureId)?.title
        else -> null
    }
    // Re-seeded when the target or the bound argument value changes.
    val argValue = arg?.value
    // Keyed on the argument value as well as the target, so an outside change to the bound
    // argument replaces unsaved local text; unit and inline targets have a null argValue and
    // re-seed only when the target changes.
    val text = remember(target, argValue) {
        mutableStateOf(
            when (target) {
                is EditorTarget.UnitFlow -> stepInfo?.defaultText.orEmpty()
                is EditorTarget.InlineFlow -> target.text
                is EditorTarget.ScenarioFlow, is EditorTarget.ChainFlow -> arg?.value.orEmpty()
            }
        )
    }
    // Value at open time; restored on cancel.
    val initial = remember(target) {
        // Keyed on the target alone, so live edits do not move it. Example: open on "tap A", type
        // "tap B"; the callback has already stored "tap B", and cancel writes "tap A" back.
        when (target) {
            is EditorTarget.UnitFlow -> stepInfo?.defaultText.orEmpty()
            is EditorTarget.InlineFlow -> target.text
            is EditorTarget.ScenarioFlow, is EditorTarget.ChainFlow -> arg?.value.orEmpty()
        }
    }
    // Skips the write when the text never changed. Inline targets have nothing to restore because
    // their edits never leave the dialog, and scenario or chain writes need the argument to have
    // resolved. Every path ends by closing.
    val revert: () -> Unit = {
        if (text.value != initial) {
            when (target) {
                is EditorTarget.UnitFlow -> state.callbacks.onText(target.stepId, initial)
                is EditorTarget.InlineFlow -> {}
                is EditorTarget.ScenarioFlow -> arg?.let { a ->
                    state.callbacks.onCommandArgEdit(target.commandId, target.argKey, a.name, initial)
                }
                is EditorTarget.ChainFlow -> arg?.let { a ->
                    state.callbacks.onProcedureArgEdit(target.procedureId, target.argKey, a.name, initial)
                }
            }
        }
        onDismiss()
    }
    // Panel toggles reset per target.
    val infoOpen = remember(target) { mutableStateOf(false) }
    // The same two flags mean different panels: for StepSheet they toggle its info and config
    // panels, for CommandList the screen panel and the command catalog.
    val configOpen = remember(target) { mutableStateOf(false) }
    // Only unit targets get an InputFieldSpec; the body switches on this type to choose StepSheet
    // or CommandList.
    val field: FieldSpec = when (target) {
        is EditorTarget.UnitFlow -> InputFieldSpec(
            text = text.value,
            onTextChange = { text.value = it; state.callbacks.onText(target.stepId, it) },
            binding = state.binding(target.stepId),
        )
        is EditorTarget.InlineFlow -> PlainTextFieldSpec(text.value) { text.value = it }
        is EditorTarget.ScenarioFlow -> PlainTextFieldSpec(text.value) {
            // The local text is set before the write, so the field follows input even when the
            // argument did not resolve.
            text.value = it
            arg?.let { a -> state.callbacks.onCommandArgEdit(target.commandId, target.argKey, a.name, it) }
        }
        is EditorTarget.ChainFlow -> PlainTextFieldSpec(text.value) {
            text.value = it
            arg?.let { a ->
                state.callbacks.onProcedureArgEdit(target.procedureId, target.argKey, a.name, it)
            }
        }
    }
    // Closing through the dialog request calls onDismiss rather than revert, so live edits are
    // kept; platform default width is off so the scrim can fill the window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The scrim tap and Escape likewise dismiss without reverting.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                // A tap on the scrim closes the editor.
                .pointerInput(Unit) { detectTapGestures { onDismiss() } }
                .escapeToDismiss(onDismiss = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            // The panel takes 92% of the scrim in both directions and is centred by the scrim's
            // alignment.
            Column(
                Modifier
                    .uiId("scenario.flowEditor")
                    .fillMaxSize(fraction = 0.92f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ConductorChromeTokens.bg1)
                    .swallowTaps()
                    .onPreviewKeyEvent { event ->
                        // Ctrl+Enter runs the edited step.
                        if (target is EditorTarget.UnitFlow &&
                            event.type == KeyEventType.KeyDown &&
                            event.isCtrlPressed &&
                            event.key == Key.Enter
                        ) {
                            // This is a preview handler, so it sees the key before the focused
                            // text field does; returning true consumes Ctrl+Enter so the editor
                            // does not also insert a newline.
                            state.callbacks.onRun(target.stepId)
                            true
                        } else {
                            // Every other key passes on to the children unchanged.
                            false
                        }
                    },
            ) {
                // For unit targets the header gets the step title and the step's stored default
                // text; for others it gets the argument name and the live local text.
                FlowHeader(
                    target,
                    if (target is EditorTarget.UnitFlow) stepInfo?.title else arg?.name,
                    stepDetail?.unitName,
                    title,
                    if (target is EditorTarget.UnitFlow) stepInfo?.defaultText else text.value,
                    {
                        // Opens the step's flow, or one made from the inline text; other targets just close.
                        when (target) {
                            is EditorTarget.UnitFlow -> {
                                // Here onEdit receives the step id, and the dialog closes
                                // afterwards.
                                onEdit(target.stepId)
                                onDismiss()
                            }
                            is EditorTarget.InlineFlow -> {
                                // The command's description wins; the procedure's is used only
                                // when that is null and a procedure id is set.
                                val description = state.command(target.commandId)?.description
                                    ?: target.procedureId?.let { state.procedure(it)?.description }
                                // The prompt label keeps at most the first 20 characters of the
                                // target label, so a 35-character label becomes "Inline " followed
                                // by its first 20 characters; the prompt's result goes to onEdit.
                                onEdit(
                                    state.callbacks.prompt(
                                        "Inline ${target.label.take(20)}", null, description, text.value,
                                    )
                                )
                                onDismiss()
                            }
                            is EditorTarget.ScenarioFlow -> onDismiss()
                            is EditorTarget.ChainFlow -> onDismiss()
                        }
                    },
                    onDismiss,
                )
                HDivider()
                // Weight 1 gives the body all the height left after header, dividers and footer.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The casts to UnitFlow below hold because an InputFieldSpec is only built for
                    // unit targets.
                    when (field) {
                        is InputFieldSpec -> StepSheet(
                            stepInfo,
                            field.binding,
                            (target as EditorTarget.UnitFlow).let { state.stepStates[it.stepId] },
                            StepActions(
                                { (target as EditorTarget.UnitFlow).let { state.callbacks.onRun(it.stepId) } },
                                { (target as EditorTarget.UnitFlow).let { state.callbacks.onStop(it.stepId) } },
                                onMove = state.callbacks.onMove,
                            ),
                            field.onTextChange,
                            infoOpen.value,
                            { infoOpen.value = !infoOpen.value },
                            configOpen.value,
                            { configOpen.value = !configOpen.value },
                            state.device,
                            state.devices,
                            state.busy,
                            { state.callbacks.onRefresh() },
                            { state.callbacks.onDevice(it) },
                            SheetMode.Embedded,
                            apps = apps,
                            flows = flows,
                            app = app,
                            flow = state.currentFlow,
                            onSelect = { index ->
                                (target as EditorTarget.UnitFlow).let { state.callbacks.onSelect(it.stepId, index) }
                            },
                        )

                        is PlainTextFieldSpec -> CommandList(
                            text = field.text,
                            onChange = field.onChange,
                            screenOpen = infoOpen.value,
                            onScreen = { infoOpen.value = !infoOpen.value },
                            catalogOpen = configOpen.value,
                            onCatalog = { configOpen.value = !configOpen.value },
                            state = state,
                            apps = apps,
                        )
                    }
                }
                HDivider()
                // Cancel in the footer is revert, so it is the only close path that restores the
                // opening value.
                EditorFooter(revert, onDismiss, target is EditorTarget.UnitFlow)
            }
        }
    }
}

/**
 * Plain-text flow editor: toolbar with the command count and panel toggles,
 * the text editor, and optional command catalog and device screen panels.
 */
@Composable
private fun CommandList(
    text: String,
    onChange: (String) -> Unit,
    screenOpen: Boolean,
    onScreen: () -> Unit,
    catalogOpen: Boolean,
    onCatalog: () -> Unit,
    state: EditorState,
    apps: List<AppProfile> = emptyList(),
) {
    // One preview of the current device feeds both the text editor and the screen panel's
    // platform, connection and source.
    val preview = rememberScreenPreview(state.device, "")
    // Remembered without keys, so the same controller survives recomposition and lets panel
    // inserts use the editor's cursor.
    val controller = remember { EditorController() }
    Column(Modifier.fillMaxSize().background(ConductorChromeTokens.bg2)) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(ConductorChromeTokens.toolbarHeight)
                .background(ConductorChromeTokens.bg2)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Recounted on each recomposition, so the number follows every text change.
            val commands = StepCounter.count(text)
            Text("$commands commands", color = ConductorChromeTokens.textMuted, fontSize = 11.sp, fontFamily = AppFonts.mono)
            Spacer(Modifier.weight(1f))
            // Toggles the command catalog (catalogOpen).
            ToggleButton(onCatalog, catalogOpen) { Text("Commands") }
            // Toggles the screen panel (screenOpen); the same callback is the panel's close action.
            ToggleButton(onScreen, screenOpen) { Text("Screen") }
        }
        HDivider()
        Row(Modifier.fillMaxSize()) {
            // The editor takes whatever width the open side panels leave.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                FlowTextEditor(
                    text,
                    onChange,
                    preview,
                    Modifier.fillMaxSize(),
                    apps = apps,
                    commands = state.commands,
                    procedures = state.procedures,
                    flow = state.currentFlow,
                    controller = controller,
                )
            }
            // A catalog pick inserts its snippet at the cursor through onChange, the same path as
            // typing, so for scenario and chain targets it is also stored at once; onCatalog
            // doubles as the catalog's close action.
            if (catalogOpen) {
                VDivider()
                CommandCatalog({ insertAtCursor(controller, text, it.snippet, onChange) }, onCatalog)
            }
            // Strings produced by the screen panel are inserted at the cursor the same way.
            if (screenOpen) {
                VDivider()
                ScreenPanel(
                    state.device?.serial,
                    { insertAtCursor(controller, text, it, onChange) },
                    onScreen,
                    Modifier.width(ConductorChromeTokens.sidePanelWidth).fillMaxHeight(),
                    preview.platform,
                    preview.connected,
                    "",
                    {
                        // Live device selector; hidden when no devices are known.
                        if (state.devices.isNotEmpty()) {
                            // Refresh and device choice are forwarded to the editor callbacks; the
                            // selector shows the busy flag and current device from state.
                            DeviceSelector(state.devices, state.busy, { state.callbacks.onRefresh() }, state.device) {
                                state.callbacks.onDevice(it)
                            }
                        }
                    },
                    preview.source,
                )
            }
        }
    }
}
