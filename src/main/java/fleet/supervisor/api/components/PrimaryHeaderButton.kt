/*
 * Builds two header tile buttons that show an icon above a text label, a plain one and an
 * AI-styled one. Each public button runs inside a boundary and keeps one remembered
 * ActionContextCollector. The collector wraps the caller's click handler and is also attached to
 * the button through its modifier. The private content composables lay out the icon and label in a
 * column, tinted from the current content color.
 */
package fleet.supervisor.api.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.LocalContentColor
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.button.TileButton
import fleet.compose.theme.components.button.TileButtons
import fleet.compose.theme.theme

import noria.NoriaContext
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.core.boundary
import noria.ui.events.HandlerScope

/**
 * Vertical gap between the icon and the label, shared by both content layouts.
 */
private val spaceBetweenIconAndText = 12.dp

@Composable
fun NoriaContext.PrimaryHeaderButton(
    icon: ThemeKey<String>,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = TileButtons.contentPadding,
    onClick: HandlerScope.() -> Unit,
) {
    boundary {
        // remember keeps one collector across recompositions, so the click handler and the
        // modifier below keep referring to the same instance.
        val collector = remember { ActionContextCollector() }
        // The click goes through collector.handler rather than straight to onClick, pairing it
        // with the collector attached to this button's modifier.
        TileButton(
            onClick = collector.handler(onClick),
            modifier = modifier.actionContextCollector(collector),
            enabled = enabled,
            contentPadding = contentPadding,
            content = {
                Row(modifier = Modifier.fillMaxWidth()) {
                    // The full-width Row lets the column, which aligns its children to Start, sit
                    // at the left edge of the button.
                    ButtonContent(icon = icon, text = text)
                }
            }
        )
    }
}

/**
 * Same wiring as PrimaryHeaderButton, but it has no contentPadding parameter, so TileButton's own
 * default padding applies.
 */
@Composable
fun NoriaContext.PrimaryAiHeaderButton(
    icon: ThemeKey<String>,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: HandlerScope.() -> Unit,
) {
    boundary {
        val collector = remember { ActionContextCollector() }
        // The content column gets weight(1f) to fill the remaining width, instead of being wrapped
        // in a full-width Row.
        TileButton(
            modifier = modifier.actionContextCollector(collector),
            onClick = collector.handler(onClick),
            enabled = enabled,
            content = {
                ButtonAiContent(icon = icon, text = text, modifier = Modifier.weight(1f), enabled = enabled)
            },
        )
    }
}

@Composable
private fun NoriaContext.ButtonContent(
    icon: ThemeKey<String>,
    text: String,
    modifier: Modifier = Modifier
) {
    boundary {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(spaceBetweenIconAndText),
            horizontalAlignment = Alignment.Start
        ) {
            // Replaces the icon's "icon" color entry with the current content color, so the icon
            // matches the label tint.
            Icon(
                icon,
                colorOverrides = mapOf("icon" to LocalContentColor.current)
            )
            UiText(text, color = LocalContentColor.current)
        }
    }
}

@Composable
private fun NoriaContext.ButtonAiContent(
    icon: ThemeKey<String>,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
        boundary {
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.spacedBy(spaceBetweenIconAndText),
                horizontalAlignment = Alignment.Start
            ) {
                // When enabled, the icon takes the AI icon background theme color. When disabled,
                // it falls back to the content color, matching the plain button.
                Icon(
                    icon,
                    colorOverrides = mapOf(
                        "icon" to if (enabled) theme.get(AiThemeKeys.aiIconBackground) else LocalContentColor.current
                    )
                )
                UiText(text, color = LocalContentColor.current)
            }
    }
}
