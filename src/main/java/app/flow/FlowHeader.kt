package app.flow

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.flow.EditorTarget.*
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.iconButton

/**
 * Two-line flow header: the flow's name (unit flow / inline / scenario / chain) over a summary
 * line saying where the flow lives and how many steps it has.
 *
 * [onAction] backs the action button, shown only for unit and inline flows: "Save as flow…" for
 * inline steps, "Open full editor ↗" for unit flows. Scenario and chain flows get no action button.
 */
@Composable
fun FlowHeader(
    flow: EditorTarget,
    name: String?,
    unitName: String?,
    scenarioName: String?,
    flowText: String?,
    onAction: () -> Unit,
    onClose: () -> Unit,
) {
    val isNested = flow is ScenarioFlow || flow is ChainFlow
    // True for scenario, chain and inline flows: every flow but a unit flow is inline.
    val isInline = isNested || flow is InlineFlow
    // Step count recomputed only when [flowText] changes.
    val stepCount = remember(flowText) { flowText?.let { StepCounter.count(it) } ?: 0 }
    Row(
        Modifier
            .fillMaxWidth()
            .background(ConductorChromeTokens.bg2)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unit flows get the edit icon. All other flows get the pipeline icon.
        flowIcon(isInline)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            flowTitle(flow, name)
            Spacer(Modifier.height(2.dp))
            Text(
                summaryText(flow, unitName, stepCount, scenarioName),
                color = ConductorChromeTokens.textMuted, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Scenario and chain flows get no action button. Here isInline therefore only tells inline
        // (save) apart from unit (open editor).
        if (!isNested) {
            GhostActionButton(
                label = if (isInline) "Save as flow…" else "Open full editor ↗",
                onClick = onAction,
            )
        }
        iconButton(ConductorIcons.close, "Close", onClick = onClose, size = 12.dp)
    }
}

@Composable
private fun flowIcon(isInline: Boolean) {
    Box(
        Modifier.size(28.dp)
            .clip(ConductorChromeTokens.shape).background(ConductorChromeTokens.bg3)
            .border(1.dp, ConductorChromeTokens.border, ConductorChromeTokens.shape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (isInline) ConductorIcons.pipeline else ConductorIcons.edit,
            size = 14.dp, tint = ConductorChromeTokens.textDim,
        )
    }
}

@Composable
private fun flowTitle(flow: EditorTarget, name: String?) {
    // An absent name shows faint only for scenario and chain flows. Unit flows fall back to "flow"
    // in normal text, and inline flows ignore the name.
    val (text, faint) = when (flow) {
        is UnitFlow -> (name ?: "flow") to false
        is InlineFlow -> "Inline steps" to false
        is ScenarioFlow, is ChainFlow -> (name ?: "(missing)") to (name == null)
    }
    Text(
        text, color = if (faint) ConductorChromeTokens.textFaint else ConductorChromeTokens.text,
        fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFonts.mono,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/** Provenance line shown under the flow title. */
fun summaryText(flow: EditorTarget, unitName: String?, stepCount: Int, scenarioName: String?): String {
    // Only exactly 1 takes the singular: 0 gives "0 steps", 1 gives "1 step", 3 gives "3 steps".
    val steps = "$stepCount ${if (stepCount == 1) "step" else "steps"}"
    // This when is an expression with no else branch, so a new EditorTarget subtype fails to
    // compile here and in flowTitle until it gets a branch. For example, a unit flow with no
    // unitName and 2 steps gives "Unit · root · 2 steps".
    return when (flow) {
        is UnitFlow -> "Unit · ${unitName ?: "root"} · $steps"
        is InlineFlow -> "Inline flow in ${flow.parent} · $steps · not saved as a unit"
        is ScenarioFlow -> "Inline flow in ${scenarioName ?: "scenario"} · $steps"
        is ChainFlow -> "Inline flow in ${scenarioName ?: "chain"} · $steps"
    }
}
