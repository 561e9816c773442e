package io.rennetec.ui.editor

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.rennetec.editor.ArenaEditor
import io.rennetec.editor.ArenaField
import io.rennetec.editor.ArenaItem
import io.rennetec.editor.ArenaItemKind
import io.rennetec.editor.ArenaLibrary
import io.rennetec.editor.ArenaStore
import io.rennetec.editor.describe
import io.rennetec.editor.isRemovable
import io.rennetec.editor.starterArena
import io.rennetec.game.ArenaLayout
import io.rennetec.ui.theme.TurboColors
import java.util.Locale

/**
 * The World builder: the map canvas between a palette of pieces and the panel of the selected
 * piece, with the file dialogs for `.arena` maps. Test drive makes the edited arena the active one
 * before [onTestDrive] starts an offline match on it.
 */
@Composable
fun MapEditorScreen(onBack: () -> Unit, onTestDrive: () -> Unit) {
    val editor = remember { ArenaEditor() }
    val view = rememberArenaMapView()
    var multiSelect by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<EditorDialog?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    // An action that would drop unsaved changes waits here for confirmation.
    var discard by remember { mutableStateOf<(() -> Unit)?>(null) }
    val dirty = editor.isDirty
    val selected = editor.selectedItems
    fun guarded(action: () -> Unit) {
        if (dirty) discard = action else action()
    }

    Surface(Modifier.fillMaxSize(), color = TurboColors.Midnight, contentColor = TurboColors.Cloud) {
        Column(Modifier.padding(8.dp)) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                ToolButton("Back") { guarded(onBack) }
                Button(
                    onClick = { ArenaLayout.activate(editor.definition); onTestDrive() },
                    colors = ButtonDefaults.buttonColors(backgroundColor = TurboColors.Sun, contentColor = TurboColors.Ink),
                ) { Text("Test drive", fontWeight = FontWeight.Bold) }
                ToolButton("New") { guarded { editor.load(starterArena()); status = null } }
                ToolButton("Load") { dialog = EditorDialog.Load }
                ToolButton("Save") { dialog = EditorDialog.Save }
                ToolButton("Revert", enabled = dirty) { editor.revert() }
                ToolButton("Undo", enabled = editor.canUndo) { editor.undo() }
                ToolButton("Redo", enabled = editor.canRedo) { editor.redo() }
                ToolButton("Copy", enabled = selected.any { it.isRemovable() }) { editor.copySelection() }
                ToolButton("Cut", enabled = selected.any { it.isRemovable() }) { editor.cutSelection() }
                ToolButton("Paste") { editor.paste(view.visibleCenter()) }
                ToolButton("Duplicate", enabled = editor.selection?.isRemovable() == true) { editor.selection?.let(editor::duplicate) }
                ToolButton("Delete", enabled = selected.any { it.isRemovable() }) { editor.removeSelected() }
                Toggle("Snap", editor.snapToGrid) { editor.snapToGrid = it }
                Toggle("Multi", multiSelect) { multiSelect = it }
                ToolButton("−") { view.zoomBy(1f / ArenaMapViewState.ZOOM_STEP) }
                ToolButton("+") { view.zoomBy(ArenaMapViewState.ZOOM_STEP) }
                ToolButton("Fit", enabled = !view.isDefault) { view.fit() }
            }
            Row(Modifier.weight(1f).padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.width(130.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Caption("Add")
                    for (kind in ArenaItemKind.entries) {
                        ToolButton(kind.label, Modifier.fillMaxWidth()) { editor.add(kind, view.visibleCenter()) }
                    }
                }
                ArenaMapCanvas(editor, view, multiSelect, Modifier.weight(1f).fillMaxHeight().clipToBounds())
                Column(Modifier.width(260.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(editor.definition.name, editor::rename, label = { Text("Map name") }, singleLine = true)
                    Caption(if (dirty) "Unsaved changes" else "Saved")
                    SelectionPanel(editor, selected)
                    ToolButton("Respawns on starts") { editor.syncRespawnsWithStarts() }
                    val violations = editor.violations
                    Caption(if (violations.isEmpty()) "Playable" else "Not playable (${violations.size})")
                    violations.forEach { Text(it, color = TurboColors.HotRed, fontSize = 12.sp) }
                }
            }
            status?.let { Text(it, color = TurboColors.Sun, modifier = Modifier.padding(top = 4.dp)) }
        }
    }

    when (dialog) {
        EditorDialog.Save -> SaveDialog(editor.definition.name, onDismiss = { dialog = null }) { name ->
            val error = ArenaLibrary.save(editor.definition, name)
            if (error == null) editor.markSaved()
            status = error ?: "Saved \"${name.trim()}\" to ${ArenaStore.location}"
            dialog = null
        }
        EditorDialog.Load -> LoadDialog(
            onDismiss = { dialog = null },
            onOpen = { name ->
                dialog = null
                guarded {
                    ArenaLibrary.open(name)
                        .onSuccess { editor.load(it); status = "Opened \"$name\"" }
                        .onFailure { status = "Could not open \"$name\": ${it.message}" }
                }
            },
        )
        null -> Unit
    }
    discard?.let { action ->
        AlertDialog(
            onDismissRequest = { discard = null },
            title = { Text("Discard unsaved changes?") },
            confirmButton = { TextButton({ discard = null; action() }) { Text("Discard") } },
            dismissButton = { TextButton({ discard = null }) { Text("Keep editing") } },
        )
    }
}

/** The selected piece: its name, its variant and its number fields; a group shows its size. */
@Composable
private fun SelectionPanel(editor: ArenaEditor, selected: List<ArenaItem>) {
    val item = editor.selection
    if (item == null || selected.size > 1) {
        Caption(if (selected.size > 1) "${selected.size} pieces selected" else "Nothing selected")
        return
    }
    Caption(item.describe())
    editor.variantLabel(item)?.let { label -> ToolButton("Variant: $label") { editor.cycleVariant(item) } }
    for (field in editor.fieldsOf(item)) FieldRow(field) { editor.setField(item, field.id, it) }
}

@Composable
private fun FieldRow(field: ArenaField, onValue: (Float) -> Unit) {
    // The text follows the value, but keeps what is typed while it does not parse yet.
    var text by remember(field.id, field.value) { mutableStateOf(format(field.value)) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(field.label, color = TurboColors.Mist, fontSize = 12.sp, modifier = Modifier.width(70.dp))
        TextButton({ onValue(field.value - field.step) }) { Text("−") }
        OutlinedTextField(
            text,
            { typed -> text = typed; typed.toFloatOrNull()?.let(onValue) },
            Modifier.width(100.dp).heightIn(min = 48.dp),
            singleLine = true,
        )
        TextButton({ onValue(field.value + field.step) }) { Text("+") }
    }
}

@Composable
private fun SaveDialog(initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Save map") },
        text = { OutlinedTextField(name, { name = it }, label = { Text("File name") }, singleLine = true) },
        confirmButton = { TextButton({ onSave(name) }) { Text("Save") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

/** The saved maps: open one, make it the active arena of offline play (or stop that), or delete it. */
@Composable
private fun LoadDialog(onDismiss: () -> Unit, onOpen: (String) -> Unit) {
    // Bumped after each change to the folder, so the list is read again.
    var revision by remember { mutableStateOf(0) }
    val names = remember(revision) { ArenaStore.list() }
    val active = remember(revision) { ArenaStore.activeName }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Saved maps") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Folder: ${ArenaStore.location}", fontSize = 12.sp)
                if (names.isEmpty()) Text("No saved maps yet")
                for (name in names) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, Modifier.weight(1f), fontWeight = if (name == active) FontWeight.Bold else null)
                    TextButton({ onOpen(name) }) { Text("Open") }
                    TextButton({
                        ArenaStore.activeName = if (name == active) null else name
                        if (name != active) ArenaLibrary.applySavedSelection()
                        revision++
                    }) { Text(if (name == active) "Active ✓" else "Activate") }
                    TextButton({ ArenaStore.delete(name); revision++ }) { Text("Delete") }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("Close") } },
    )
}

@Composable
private fun ToolButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(
        onClick,
        modifier,
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(
            backgroundColor = TurboColors.PanelLight,
            contentColor = TurboColors.Cloud,
            disabledContentColor = TurboColors.Mist.copy(alpha = 0.45f),
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
    ) { Text(label, fontSize = 12.sp) }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label, color = TurboColors.Cloud, fontSize = 12.sp)
    }
}

@Composable
private fun Caption(text: String) {
    Text(text, color = TurboColors.Sun, fontWeight = FontWeight.Bold, fontSize = 13.sp)
}

/** Whole numbers print bare, others with up to two decimals; always with a point, as typed. */
private fun format(value: Float): String =
    String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')
