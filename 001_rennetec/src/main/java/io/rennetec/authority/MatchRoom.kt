package io.rennetec.authority

import io.rennetec.net.ClientEnvelope
import io.rennetec.net.ClientInput
import io.rennetec.net.coalescedActionViewTick

fun mergePendingInput(
    previous: ClientInput?,
    next: ClientInput,
): ClientInput {
    // A missing previous input or a new round starts fresh, keeping a held action as a press.
    if (previous == null || previous.roundId != next.roundId) {
        return next.copy(actionPressed = next.actionPressed || next.action)
    }
    // Stale or duplicate ticks never overwrite the newer pending input.
    if (next.tick <= previous.tick) return previous
    // A press seen in either input survives the merge, so a quick tap between ticks is not lost.
    return next.copy(
        actionPressed = previous.actionPressed || next.actionPressed || (next.action && !previous.action),
        viewTick = coalescedActionViewTick(previous, next),
    )
}

private const val MAX_REPEATED_INPUTS = 4

suspend fun MatchRoom?.acceptGameplay(seat: Seat, envelope: ClientEnvelope, connectionId: String) {
    envelope.snapshotAck?.let { seat.acknowledgeSnapshot(it) }
    // Acks are applied even when no room exists; only inputs need one.
    if (envelope.input == null && envelope.recentInputs.isEmpty()) return
    // Repeated inputs go first in tick order, capped at four, then the current input.
    val liveRoom = this ?: return
    (
        envelope.recentInputs
            .take(MAX_REPEATED_INPUTS)
            .sortedBy(ClientInput::tick) + listOfNotNull(envelope.input)
        ).forEach { input ->
        liveRoom.submitInput(RoomCommand.Input(seat = seat.kartId, input = input, connectionId = connectionId))
    }
}
