package com.example.andrewselectricalplanner.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.tooling.preview.Preview
import com.example.andrewselectricalplanner.mobile.ui.theme.AndrewsElectricalPlannerMobileTheme

// Accessors for the checklist rows state of the workspace document view.
private fun checklistRows(rows: MutableState<List<Pair<String, Boolean>>>) = rows.value

private fun setChecklistRows(rows: MutableState<List<Pair<String, Boolean>>>, value: List<Pair<String, Boolean>>) {
    rows.value = value
}

// Flips the checked flag of one row and reports the updated list.
private fun toggleChecklistRow(
    rows: MutableState<List<Pair<String, Boolean>>>,
    index: Int,
    id: String,
    done: Boolean,
    onChecklistChanged: (List<Pair<String, Boolean>>) -> Unit
) {
    // Builds a new list so the state gets a new value and triggers recomposition; changing the
    // held list in place would not notify readers.
    val next = rows.value.toMutableList()
    // The index must be within the list, or this throws.
    next[index] = id to !done
    rows.value = next
    onChecklistChanged(next)
}

private fun saveChecklistRows(
    rows: MutableState<List<Pair<String, Boolean>>>,
    onSaveChecklist: (List<Pair<String, Boolean>>) -> Unit
) {
    // Sends the rows as they are now, without copying.
    onSaveChecklist(rows.value)
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    AndrewsElectricalPlannerMobileTheme {
        Greeting("Sample")
    }
}
