package io.rennetec.ui.editor

/** Which file dialog the editor has open. */
internal sealed interface EditorDialog {
    /**
     * Only one dialog can be open at a time, so Load and Save are exclusive states.
     */
    data object Load : EditorDialog
    data object Save : EditorDialog
}
