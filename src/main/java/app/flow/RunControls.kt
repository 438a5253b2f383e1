/*
 * Draws the run controls for a Compose toolbar: a split button whose main half starts a run and
 * whose caret toggles a popup menu, and a red Stop button that replaces it while a run can be
 * stopped. RunSplitButton holds the menu-open flag, flips it from the caret, and hands
 * RunMenuPopup a dismiss callback that clears it. Nullable callbacks decide which menu rows exist,
 * so callers turn entries on or off by passing or omitting them. Both button halves and every menu
 * row track hover through their own interaction source.
 */
package app.flow

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.Spinner
import ge.devtool.app.ui.chrome.uiId

/**
 * The Run split-button. While running with a stop action it is replaced by a Stop button; otherwise its
 * main part shows a spinner and [runningLabel] while running, or a play icon and [label], and triggers
 * [onRun]. The caret opens a menu with "Run", "Run with restart" and the optional coverage, mutation and
 * history entries.
 */
@Composable
fun RunSplitButton(
    running: Boolean,
    enabled: Boolean,
    onRun: () -> Unit,
    onRunRestart: (() -> Unit)? = null,
    label: String = "Run",
    runningLabel: String = "Running",
    onMutation: (() -> Unit)? = null,
    /** Shown as "History" in the menu; null hides the entry. */
    onHistory: (() -> Unit)? = null,
    /** Shown as "Run with coverage" in the menu; null hides the entry. */
    onCoverage: (() -> Unit)? = null,
    onStop: (() -> Unit)? = null,
) {
    // Stop takes over only when both conditions hold. Running without onStop keeps the split
    // button, showing the spinner and runningLabel, and it stays clickable if enabled.
    if (running && onStop != null) {
        StopButton(onStop)
        return
    }
    // Because this remember comes after the early return, showing StopButton drops the flag from
    // composition. A later return to the split button starts with the menu closed.
    val menuOpen = remember { mutableStateOf(false) }
    // Disabled falls back to bg3 and textMuted. The fg colour is reused for the icon, spinner,
    // label, separator and caret, so all of them dim together.
    val bg = if (enabled) ConductorChromeTokens.primary else ConductorChromeTokens.bg3
    val fg = if (enabled) Color.White else ConductorChromeTokens.textMuted
    Row(
        modifier =
            Modifier
                .height(30.dp)
                .clip(ConductorChromeTokens.shape)
                .background(bg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Main half. The hover background and clickable come before the padding, so both the
        // highlight and the hit area cover the padded region and the full 30dp height.
        Row(
            modifier =
                Modifier.fillMaxHeight()
                    .hoverBackground(enabled)
                    .clickable(enabled = enabled, onClick = onRun)
                    .padding(start = 14.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner is drawn 1dp larger than the play icon.
            if (running) Spinner(size = 11.dp, color = fg) else Icon(ConductorIcons.play, size = 10.dp, tint = fg)
            Text(
                if (running) runningLabel else label,
                color = fg,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
        // The separator is fg at 30% alpha, so it follows the enabled state without a colour of
        // its own.
        Box(
            modifier =
                Modifier
                    .width(1.dp)
                    .height(16.dp)
                    .background(fg.copy(alpha = 0.3f)),
        )
        // This Box wraps the caret and the popup together, so the Popup is laid out against the
        // caret's box rather than the whole split button.
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                modifier =
                    Modifier.fillMaxHeight()
                        .hoverBackground(enabled)
                        .clickable(enabled = enabled, role = Role.Button) { menuOpen.value = !menuOpen.value }
                        .padding(start = 9.dp, end = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    ConductorIcons.caret,
                    size = 9.dp,
                    tint = fg,
                    contentDescription = "Run options",
                )
            }
            if (menuOpen.value) {
                // The main label is passed through, so the first menu row reads the same as the
                // button, for example "Deploy" rather than "Run". The three optional actions are
                // bundled to keep the signature short.
                RunMenuPopup(
                    label = label,
                    onDismiss = { menuOpen.value = false },
                    onRun = onRun,
                    onRunRestart = onRunRestart,
                    actions = RunMenuActions(onMutation, onHistory, onCoverage),
                )
            }
        }
    }
}

/** Lightens the background while hovered, if enabled. */
@Composable
private fun Modifier.hoverBackground(enabled: Boolean): Modifier {
    // Each call site remembers its own source, so the run half and the caret highlight
    // independently. Hover is still tracked while disabled, but the background stays transparent.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    return this
        .hoverable(source)
        .background(if (enabled && hovered) Color.White.copy(alpha = 0.14f) else Color.Transparent)
}

/** Run's optional menu actions. */
private data class RunMenuActions(
    val mutation: (() -> Unit)?,
    val history: (() -> Unit)?,
    val coverage: (() -> Unit)?,
)

/**
 * A fail-coloured Stop button tagged "run.stop" whose whole row is the click target. When disabled
 * it uses the same bg3 and textMuted fallback as the run button.
 */
@Composable
fun StopButton(
    onStop: () -> Unit,
    enabled: Boolean = true,
) {
    val bg = if (enabled) ConductorChromeTokens.fail else ConductorChromeTokens.bg3
    val fg = if (enabled) Color.White else ConductorChromeTokens.textMuted
    Row(
        modifier =
            Modifier
                .uiId("run.stop")
                .height(30.dp)
                .clip(ConductorChromeTokens.shape)
                .background(bg)
                .clickable(enabled = enabled, role = Role.Button, onClick = onStop)
                .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ConductorIcons.stop, size = 10.dp, tint = fg)
        Text("Stop", color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * One shape is shared by shadow, clip and border so their outlines line up exactly.
 */
private val cardShape = RoundedCornerShape(InsetCards.radius)

/**
 * The run-options popup: "Run" plus the optional entries, the optional actions below a rule. A focusable
 * Popup that calls [onDismiss] when dismissed; picking an entry dismisses it before running the entry.
 */
@Composable
private fun RunMenuPopup(
    label: String,
    onDismiss: () -> Unit,
    onRun: () -> Unit,
    onRunRestart: (() -> Unit)?,
    actions: RunMenuActions,
) {
    // The offset is in raw pixels, so its distance below the 30dp button changes with screen
    // density. Focusable lets the popup take focus and key input while it is open.
    Popup(
        alignment = Alignment.TopEnd,
        // In pixels, below the button.
        offset = IntOffset(0, 36),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // The shadow comes before the clip so the shadow is not cut off. The border comes after
        // the background so it is drawn on top of it.
        Column(
            modifier =
                Modifier
                    .uiId("run.menu")
                    .width(232.dp)
                    .shadow(12.dp, cardShape)
                    .clip(cardShape)
                    .background(ConductorChromeTokens.bg1)
                    .border(1.dp, ConductorChromeTokens.border, cardShape)
                    .padding(6.dp),
        ) {
            // Every entry calls onDismiss first, so the menu flag is already false when the chosen
            // action runs.
            MenuItem(label, ConductorIcons.play, onClick = { onDismiss(); onRun() })
            if (onRunRestart != null) {
                MenuItem(
                    "Run with restart",
                    ConductorIcons.refresh,
                    description = "Force-stops the app first",
                    onClick = { onDismiss(); onRunRestart() },
                )
            }
            // The rule appears only if at least one entry will follow it. With only onRunRestart
            // supplied, the menu shows two rows and no divider.
            if (actions.mutation != null || actions.history != null || actions.coverage != null) {
                divider()
            }
            // Rows always appear in the order coverage, mutation, history, whatever order the
            // parameters were given in. Only coverage carries its own uiId.
            actions.coverage?.let {
                MenuItem(
                    "Run with coverage",
                    ConductorIcons.coverage,
                    description = "Shows what steps touch",
                    modifier = Modifier.uiId("run.menu.coverage"),
                    onClick = { onDismiss(); it() },
                )
            }
            actions.mutation?.let {
                MenuItem("Run Mutation", ConductorIcons.bolt, description = "Finds what tests miss", onClick = { onDismiss(); it() })
            }
            actions.history?.let {
                MenuItem("History", ConductorIcons.clock, description = "Past runs and checks", onClick = { onDismiss(); it() })
            }
        }
    }
}

/**
 * The padding is applied before the height, so the drawn line is 1dp tall with 4dp of space above
 * and below, and it is inset 6dp from each side.
 */
@Composable
private fun divider() {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 4.dp)
                .height(1.dp)
                .background(ConductorChromeTokens.border),
    )
}

/**
 * A hover-highlighted, full-width menu row: a dim 12dp icon, the label (13sp) with an optional muted
 * description under it, and an optional shortcut at the end.
 */
@Composable
private fun MenuItem(
    label: String,
    icon: IconDef,
    shortcut: String? = null,
    description: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Each row keeps its own hover source so only the row under the pointer lights up.
    val source = remember { MutableInteractionSource() }
    val hovered = source.collectIsHoveredAsState().value
    val bg = if (hovered) ConductorChromeTokens.bg2 else Color.Transparent
    // The caller's modifier is applied first, so tags such as uiId attach to the outer row. The
    // clip comes before the background and clickable, so both the highlight and the click feedback
    // keep the 8dp rounded corners.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .hoverable(source)
                .background(bg)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, size = 12.dp, tint = ConductorChromeTokens.textDim)
        // The weight gives the text column all remaining width. This pushes any shortcut to the
        // end and lets long labels and descriptions ellipsize instead of wrapping.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                color = ConductorChromeTokens.text,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            description?.let {
                Text(
                    it,
                    color = ConductorChromeTokens.textMuted,
                    fontSize = 11.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // The shortcut is shown in the faint colour with the monospace font, and it is omitted
        // entirely when null.
        shortcut?.let { Text(it, color = ConductorChromeTokens.textFaint, fontSize = 10.5.sp, fontFamily = AppFonts.mono) }
    }
}
