/*
 * Holds the shared look of the tool's chrome: a palette and sizes in ConductorChromeTokens, icons
 * loaded from classpath resources, and small composables (buttons, toggles, dividers, spinner)
 * drawn with those tokens. An IconDef reads its image only on first use of bitmap, so an icon that
 * is never drawn never loads its resource. The Modifier helpers give a node a test tag, dismiss on
 * Escape, or stop taps from reaching nodes behind it.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The dark palette of the tool's chrome: text stays readable on every bg. */
object ConductorChromeTokens {
    val bg1 = Color(0xFF1E2127)
    val bg2 = Color(0xFF262A32)
    val bg3 = Color(0xFF343A44)
    val text = Color(0xFFE8EBF0)
    val textDim = Color(0xFFC4CAD4)
    val textMuted = Color(0xFFA2AAB7)
    val textFaint = Color(0xFF8A93A1)
    val border = Color(0xFF444B57)
    val primary = Color(0xFF2F6FDB)
    val fail = Color(0xFFC62828)
    /**
     * Every button uses this one shape for both clip and border, so the outline follows the
     * clipped corners.
     */
    val shape = RoundedCornerShape(6.dp)
    /**
     * This is the step sheet's toolbar height; the 28dp and 26dp buttons fit inside it with room
     * to spare.
     */
    val toolbarHeight = 40.dp
    val sidePanelWidth = 280.dp
}

object InsetCards {
    val radius = 10.dp
}

/** An icon: a one-shape image under src/main/resources/icons, drawn in the tint it is given. */
class IconDef(private val path: String) {
    /**
     * Kotlin's default lazy is synchronized, so the resource is read and decoded once per IconDef
     * and then reused.
     */
    val bitmap: ImageBitmap by lazy {
        // The leading slash resolves the path from the classpath root, and use closes the stream;
        // a missing resource makes !! throw on the first draw.
        val bytes = IconDef::class.java.getResourceAsStream(path)!!.use { it.readBytes() }
        // Skia decodes the encoded bytes, and the result is converted into a Compose ImageBitmap.
        org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
    }
}

/**
 * Creating these IconDefs reads no files; each bitmap loads only when its icon is first drawn.
 */
object ConductorIcons {
    val close = IconDef("/icons/close.png")
    val pipeline = IconDef("/icons/pipeline.png")
    val edit = IconDef("/icons/edit.png")
    val play = IconDef("/icons/play.png")
    val caret = IconDef("/icons/caret.png")
    val stop = IconDef("/icons/stop.png")
    val refresh = IconDef("/icons/refresh.png")
    val coverage = IconDef("/icons/coverage.png")
    val bolt = IconDef("/icons/bolt.png")
    val clock = IconDef("/icons/clock.png")
}

@Composable
fun Icon(icon: IconDef, size: Dp, tint: Color, contentDescription: String? = null) {
    // ColorFilter.tint defaults to SrcIn, which keeps the image's alpha but replaces its colour,
    // so a one-shape image is drawn in the given tint.
    Image(icon.bitmap, contentDescription, Modifier.size(size), colorFilter = ColorFilter.tint(tint))
}

@Composable
fun iconButton(icon: IconDef, contentDescription: String, onClick: () -> Unit, size: Dp = 14.dp) {
    // Clip comes before clickable so the ripple stays inside the rounded shape, and padding comes
    // after it so it counts as touch area: a 14dp icon plus 6dp on each side gives a 26dp target.
    Box(
        Modifier.clip(ConductorChromeTokens.shape).clickable(role = Role.Button, onClick = onClick).padding(6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, size, ConductorChromeTokens.textDim, contentDescription)
    }
}

/** An outlined text button with no fill. */
@Composable
fun GhostActionButton(label: String, onClick: () -> Unit) {
    // The same order applies here: the border is drawn on the clipped shape, and the 12dp side
    // padding stays clickable.
    Box(
        Modifier
            .height(28.dp)
            .clip(ConductorChromeTokens.shape)
            .border(1.dp, ConductorChromeTokens.border, ConductorChromeTokens.shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = ConductorChromeTokens.text, fontSize = 12.5.sp, maxLines = 1)
    }
}

/** A button that stays filled, with a primary edge, while [selected]. */
@Composable
fun ToggleButton(onClick: () -> Unit, selected: Boolean, content: @Composable () -> Unit) {
    // toggleable reports the checked state to semantics, but its lambda ignores the new value and
    // calls onClick. The look changes only when the caller passes a new selected value.
    Box(
        Modifier
            .height(26.dp)
            .clip(ConductorChromeTokens.shape)
            .background(if (selected) ConductorChromeTokens.bg3 else Color.Transparent)
            .border(1.dp, if (selected) ConductorChromeTokens.primary else ConductorChromeTokens.border, ConductorChromeTokens.shape)
            .toggleable(selected, role = Role.Button) { onClick() }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        val color = if (selected) ConductorChromeTokens.text else ConductorChromeTokens.textMuted
        // Material3 Text without an explicit colour takes LocalContentColor, so plain labels dim
        // when unselected.
        CompositionLocalProvider(LocalContentColor provides color, content = content)
    }
}

@Composable
fun Spinner(size: Dp, color: Color) {
    // The 1.5dp stroke keeps the ring thin at the small sizes it is given.
    CircularProgressIndicator(Modifier.size(size), color = color, strokeWidth = 1.5.dp)
}

@Composable
fun HDivider() {
    // The line is 1dp tall in the border colour across the full width, as under the step sheet's
    // toolbar.
    Box(Modifier.fillMaxWidth().height(1.dp).background(ConductorChromeTokens.border))
}

@Composable
fun VDivider() {
    // It fills the height, so it needs a parent with bounded height, such as the step sheet's
    // editor row.
    Box(Modifier.fillMaxHeight().width(1.dp).background(ConductorChromeTokens.border))
}

/** The id that tools and tests find this node by. */
fun Modifier.uiId(id: String): Modifier = testTag(id)

/** Escape, unless a child used it, calls [onDismiss]. */
fun Modifier.escapeToDismiss(onDismiss: () -> Unit): Modifier = onKeyEvent {
    (it.type == KeyEventType.KeyDown && it.key == Key.Escape).also { escape -> if (escape) onDismiss() }
}

/** Taps inside stop here, so a tap-to-close behind the node never sees them. */
fun Modifier.swallowTaps(): Modifier = pointerInput(Unit) { detectTapGestures { } }
