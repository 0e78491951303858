package com.example.andrewselectricalplanner.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

private fun saveWorkspaceChecklist(
    scope: CoroutineScope,
    workspaceAssetStatusDelegate: MutableState<String>,
    selectedCompanyDelegate: MutableState<String>,
    selectedProjectNameDelegate: MutableState<String>,
    selectedPlanSetIdDelegate: MutableState<String>,
    selectedPlanSetDelegate: MutableState<String>,
    selectedProjectIdDelegate: MutableState<String>,
    authTokenDelegate: MutableState<String>,
    selectedWorkspaceAssetDocumentDelegate: MutableState<WorkspaceAssetDocument?>,
    doc: WorkspaceAssetDocument,
    rows: List<Pair<String, Boolean>>,
) {
    // The status is set before launching so it shows while the save runs.
    setWorkspaceAssetStatus(workspaceAssetStatusDelegate, "Saving ${doc.title}...")
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            saveWorkspaceChecklistResult(
                document = doc,
                rows = rows,
                selectedCompanyDelegate = selectedCompanyDelegate,
                selectedProjectNameDelegate = selectedProjectNameDelegate,
                selectedPlanSetIdDelegate = selectedPlanSetIdDelegate,
                selectedPlanSetDelegate = selectedPlanSetDelegate,
                selectedProjectIdDelegate = selectedProjectIdDelegate,
                authTokenDelegate = authTokenDelegate
            )
        }
        // The result is "OK|" followed by fields (project key third, raw JSON fourth) or "FAIL|" followed by a message.
        if (result.startsWith("OK|")) {
            // The limit of 4 keeps any "|" inside the raw JSON from splitting it further.
            val parts = result.split("|", limit = 4)
            // The document's own key is kept when the reply carries none.
            val savedJob = parts.getOrNull(2) ?: doc.workspaceJobKey
            setWorkspaceAssetStatus(workspaceAssetStatusDelegate, "Saved ${doc.title}\nProject key: $savedJob")
            setSelectedWorkspaceAssetDocument(
                selectedWorkspaceAssetDocumentDelegate,
                doc.copy(
                    status = "Saved",
                    rows = rows,
                    rawJson = parts.getOrNull(3) ?: doc.rawJson,
                    workspaceJobKey = savedJob
                )
            )
        } else {
            setWorkspaceAssetStatus(workspaceAssetStatusDelegate, result.removePrefix("FAIL|"))
            // The document status repeats the failure message that was just set.
            setSelectedWorkspaceAssetDocument(
                selectedWorkspaceAssetDocumentDelegate,
                doc.copy(status = getWorkspaceAssetStatus(workspaceAssetStatusDelegate))
            )
        }
    }
}

private fun calculateConduitBends(
    conduitOffsetInputDelegate: MutableState<String>,
    conduitRollInputDelegate: MutableState<String>,
    conduitAngleInputDelegate: MutableState<String>,
    conduitBendResultDelegate: MutableState<String>,
) {
    // Empty or unparsable offsets count as 0. An unreadable angle falls back to 30°.
    val offset = parseFractionValue(getConduitOffsetInput(conduitOffsetInputDelegate)) ?: 0.0
    val roll = parseFractionValue(getConduitRollInput(conduitRollInputDelegate)) ?: 0.0
    val angle = getConduitAngleInput(conduitAngleInputDelegate).toDoubleOrNull() ?: 30.0
    // The clamp feeds only the trigonometric fallbacks, keeping sin away from zero and tan below
    // 45°. The table lookups still match on the unclamped angle rounded to a whole degree.
    val safeAngle = angle.coerceIn(1.0, 89.0)
    // Standard field values for common bend angles; other angles use the trigonometric value.
    val multiplier = when (angle.roundToInt()) {
        10 -> 6.0
        22, 23 -> 2.6
        30 -> 2.0
        45 -> 1.4
        60 -> 1.2
        else -> 1.0 / sin(Math.toRadians(safeAngle))
    }
    val shrinkPerInch = when (angle.roundToInt()) {
        10 -> 1.0 / 16.0
        22, 23 -> 3.0 / 16.0
        30 -> 0.25
        45 -> 0.375
        60 -> 0.5
        else -> tan(Math.toRadians(safeAngle / 2.0))
    }
    // Offset 10 at 30° gives marks 20 apart and a shrink of 2.5.
    val distance = offset * multiplier
    val shrink = offset * shrinkPerInch
    // The rolling offset is bent as one offset equal to the diagonal. Rise 3 and roll 4 give 5; at
    // 30° the marks are 10 apart.
    val trueOffset = sqrt((offset * offset) + (roll * roll))
    val rollDistance = trueOffset * multiplier
    val rollShrink = trueOffset * shrinkPerInch
    // The angle is measured from the rise toward the roll; it is 0 when neither is positive. Rise
    // 3 and roll 3 give 45.0.
    val rollAngle = if (offset > 0.0 || roll > 0.0) Math.toDegrees(atan2(roll, offset)) else 0.0
    setConduitBendResult(
        conduitBendResultDelegate,
        """
        Offset Bend
        Angle: ${angle}°
        Offset: ${formatFractionImperial(offset)}
        Distance between marks: ${formatFractionImperial(distance)}
        Shrink: ${formatFractionImperial(shrink)}

        Rolling Offset
        Rise: ${formatFractionImperial(offset)}
        Roll: ${formatFractionImperial(roll)}
        True offset: ${formatFractionImperial(trueOffset)}
        Distance between marks: ${formatFractionImperial(rollDistance)}
        Approx. shrink: ${formatFractionImperial(rollShrink)}
        Roll angle reference: ${String.format(Locale.US, "%.1f", rollAngle)}°
        """.trimIndent()
    )
}

private fun fractionInput(
    fractionCalculatorStatusDelegate: MutableState<String>,
    fractionFreshEntryDelegate: MutableState<Boolean>,
    fractionDisplayDelegate: MutableState<String>,
    token: String,
) {
    setFractionCalculatorStatus(fractionCalculatorStatusDelegate, "")
    // After a result or a bare "0", typing starts a new entry instead of appending.
    val current = if (getFractionFreshEntry(fractionFreshEntryDelegate) || getFractionDisplay(fractionDisplayDelegate) == "0") {
        ""
    } else {
        getFractionDisplay(fractionDisplayDelegate)
    }
    val next = when (token) {
        "." -> {
            val lastSegment = current.substringAfterLast(" ")
            // Only one decimal point is allowed per segment, and none once the entry holds a
            // fraction. On a blank entry the point becomes "0.".
            if (lastSegment.contains(".") || current.contains("/")) current.ifBlank { "0" } else if (current.isBlank()) "0." else current + "."
        }
        "/" -> {
            val lastSegment = current.substringAfterLast(" ")
            // A slash needs a numerator before it and cannot mix with a decimal.
            if (current.isBlank() || lastSegment.contains("/") || current.contains(".")) current.ifBlank { "0" } else current + "/"
        }
        "space" -> {
            // The space separates a whole number from its fraction, as in "3 1/2". It is refused
            // at the start, after another space, or once a fraction or decimal exists.
            if (current.isBlank() || current.endsWith(" ") || current.contains("/") || current.contains(".")) current.ifBlank { "0" } else current + " "
        }
        else -> current + token
    }
    setFractionDisplay(fractionDisplayDelegate, next)
    setFractionFreshEntry(fractionFreshEntryDelegate, false)
}

private fun fractionClear(
    fractionDisplayDelegate: MutableState<String>,
    fractionStoredValueDelegate: MutableState<Double?>,
    fractionPendingOperationDelegate: MutableState<String?>,
    fractionFreshEntryDelegate: MutableState<Boolean>,
    fractionCalculatorStatusDelegate: MutableState<String>,
) {
    setFractionDisplay(fractionDisplayDelegate, "0")
    setFractionStoredValue(fractionStoredValueDelegate, null)
    setFractionPendingOperation(fractionPendingOperationDelegate, null)
    setFractionFreshEntry(fractionFreshEntryDelegate, true)
    setFractionCalculatorStatus(fractionCalculatorStatusDelegate, "")
}

private fun fractionBackspace(
    fractionFreshEntryDelegate: MutableState<Boolean>,
    fractionDisplayDelegate: MutableState<String>,
    fractionCalculatorStatusDelegate: MutableState<String>,
) {
    // A shown result is not edited by backspace.
    if (getFractionFreshEntry(fractionFreshEntryDelegate)) return
    // Deleting the last character leaves "0" and marks a fresh entry, so the next digit replaces
    // it.
    val trimmed = getFractionDisplay(fractionDisplayDelegate).dropLast(1).ifBlank { "0" }
    setFractionDisplay(fractionDisplayDelegate, trimmed)
    if (getFractionDisplay(fractionDisplayDelegate) == "0") {
        setFractionFreshEntry(fractionFreshEntryDelegate, true)
    }
    setFractionCalculatorStatus(fractionCalculatorStatusDelegate, "")
}

private fun fractionApplyOperation(
    fractionDisplayDelegate: MutableState<String>,
    fractionCalculatorStatusDelegate: MutableState<String>,
    fractionStoredValueDelegate: MutableState<Double?>,
    fractionPendingOperationDelegate: MutableState<String?>,
    fractionFreshEntryDelegate: MutableState<Boolean>,
    operation: String,
) {
    val current = parseFractionValue(getFractionDisplay(fractionDisplayDelegate))
    if (current == null) {
        setFractionCalculatorStatus(fractionCalculatorStatusDelegate, "Invalid fraction")
        return
    }
    // No arithmetic happens until a new operand has been typed, so pressing two operators in a row
    // only replaces the pending operator.
    if (getFractionStoredValue(fractionStoredValueDelegate) == null || getFractionPendingOperation(fractionPendingOperationDelegate) == null || getFractionFreshEntry(fractionFreshEntryDelegate)) {
        setFractionStoredValue(fractionStoredValueDelegate, current)
    } else {
        // Non-null here because the branch above handles a null stored value.
        val previous = getFractionStoredValue(fractionStoredValueDelegate)!!
        val pending = getFractionPendingOperation(fractionPendingOperationDelegate)
        val result = when (pending) {
            "+" -> previous + current
            "-" -> previous - current
            "×" -> previous * current
            "÷" -> if (current == 0.0) {
                setFractionCalculatorStatus(fractionCalculatorStatusDelegate, "Cannot divide by zero")
                return
            } else {
                previous / current
            }
            else -> current
        }
        setFractionStoredValue(fractionStoredValueDelegate, result)
        // Chained operators show the running total before the next operand is entered.
        setFractionDisplay(fractionDisplayDelegate, formatFractionImperial(result, includeInchMark = false))
    }
    setFractionPendingOperation(fractionPendingOperationDelegate, operation)
    setFractionFreshEntry(fractionFreshEntryDelegate, true)
    setFractionCalculatorStatus(fractionCalculatorStatusDelegate, operation)
}

private fun fractionEquals(
    fractionStoredValueDelegate: MutableState<Double?>,
    fractionPendingOperationDelegate: MutableState<String?>,
    fractionDisplayDelegate: MutableState<String>,
    fractionCalculatorStatusDelegate: MutableState<String>,
    fractionFreshEntryDelegate: MutableState<Boolean>,
) {
    val previous = getFractionStoredValue(fractionStoredValueDelegate)
    val pending = getFractionPendingOperation(fractionPendingOperationDelegate)
    val current = parseFractionValue(getFractionDisplay(fractionDisplayDelegate))
    // Equals needs a stored value, a pending operator and a display that parses.
    if (previous == null || pending == null || current == null) {
        setFractionCalculatorStatus(fractionCalculatorStatusDelegate, "Enter a complete calculation")
        return
    }
    val result = when (pending) {
        "+" -> previous + current
        "-" -> previous - current
        "×" -> previous * current
        "÷" -> if (current == 0.0) {
            setFractionCalculatorStatus(fractionCalculatorStatusDelegate, "Cannot divide by zero")
            return
        } else {
            previous / current
        }
        else -> current
    }
    setFractionDisplay(fractionDisplayDelegate, formatFractionImperial(result, includeInchMark = false))
    // Clearing these makes the next operator start a new chain from the shown result.
    setFractionStoredValue(fractionStoredValueDelegate, null)
    setFractionPendingOperation(fractionPendingOperationDelegate, null)
    setFractionFreshEntry(fractionFreshEntryDelegate, true)
    setFractionCalculatorStatus(fractionCalculatorStatusDelegate, "")
}
