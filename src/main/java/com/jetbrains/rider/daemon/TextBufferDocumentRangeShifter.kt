/*
 * Maps offsets and ranges taken at an older version of a master-side text buffer onto the current
 * text by replaying each recorded change made after that version. Buffer history events fill a map
 * from version to change, and discard events remove entries. The shifting loops and the trimming
 * step treat the map's insertion order as version order. Each shift first acknowledges its
 * version, which raises the highest version seen, and shrinkHistory later drops entries older than
 * that version.
 */
package com.jetbrains.rider.daemon

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.DocumentVersion
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.rdtext.impl.RdTextBuffer
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind.InsertLeftSide
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind.InsertRightSide
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind.PromoteVersion
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind.Reset
import com.jetbrains.rd.rdtext.intrinsics.TextBufferVersion
import com.jetbrains.rd.rdtext.intrinsics.delta
import com.jetbrains.rd.util.lifetime.Lifetime

class TextBufferDocumentRangeShifter(lifetime: Lifetime, private val textBuffer: RdTextBuffer) : IDocumentRangeShifter {

  companion object {
    private val LOG = Logger.getInstance(TextBufferDocumentRangeShifter::class.java)
  }

  /**
   * Keyed by the version reached after each change; access order is off, so iteration follows
   * insertion and reads never reorder entries.
   */
  private val history = LinkedHashMap<TextBufferVersion, RdTextChange>(20, .75f, false)
  /**
   * Highest version any shift call has acknowledged, starting at the version at construction;
   * shrinkHistory drops only entries older than this.
   */
  private var latestKnownSlaveVersion: TextBufferVersion = textBuffer.bufferVersion

  init {
    assert(textBuffer.isMaster)  {"DocumentRangeShifter works only on the master side" }
    // Seeds an empty change under the starting version so that this version passes
    // acknowledgeVersion.
    history[textBuffer.bufferVersion] = RdTextChange(RdTextChangeKind.Insert, 0, "", "", 0)

    textBuffer.historyChanged.advise(lifetime) { onHistoryChanged(it)}
    textBuffer.discardedBufferVersion.advise(lifetime) { onVersionDiscarded(it) }
  }

  fun shrinkHistory() {
    if (LOG.isTraceEnabled) LOG.trace("Clearing change history before $latestKnownSlaveVersion")
    trimHistoryBefore(latestKnownSlaveVersion)
  }

  /**
   * Removes entries from the front of the map up to the first key at or above the given version,
   * then stops, so later entries stay even if their versions are smaller.
   */
  private fun trimHistoryBefore(bufferVersion : TextBufferVersion) {
    val mapIterator = history.keys.iterator()
    var next : TextBufferVersion?

    while (mapIterator.hasNext()){
      next = mapIterator.next()
      if (next >= bufferVersion) break
      mapIterator.remove()
    }
  }

  /**
   * Replays every non-promote change newer than v onto the range, or returns null for an unknown
   * v, a Reset in between, or an overlap the cases below cannot map. For example, range 5..8 with
   * a change at 2 replacing 1 char by 4 (old end 3, delta +3) lies wholly before the range and
   * gives 8..11.
   */
  override fun shiftRange(v: AbstractDocumentVersion,
                          range: TextRange,
                          isVerifiable: Boolean,
                          isGreedyToLeft: Boolean,
                          isGreedyToRight: Boolean): TextRange? {
    assert(range.startOffset <= range.endOffset) { "Range: $range is not normalized" }

    val version = (v as DocumentVersion).value

    if (!acknowledgeVersion(version)) return null

    var convertedSelectionStart = range.startOffset
    var convertedSelectionEnd = range.endOffset

    for ((changeVersion, ch) in history) {
      if (!(changeVersion > version && ch.kind != PromoteVersion)) continue

      if (ch.kind == Reset) return null

      val oldLength = ch.old.length
      val startOffset = ch.startOffset
      val oldEndOffset = startOffset + oldLength

      val diff = delta(ch)

      // A change starting exactly at the range end grows the range when the insert sticks right
      // or the range is greedy to the right; e.g. range 5..8, insert of 3 chars at 8 gives 5..11.
      if (convertedSelectionEnd == startOffset && (ch.kind == InsertRightSide || isGreedyToRight)) {
        convertedSelectionEnd += diff
      }
      else if (convertedSelectionEnd <= startOffset) {
        //do nothing
      }
      else if (convertedSelectionStart == oldEndOffset && (ch.kind == InsertLeftSide || isGreedyToLeft)) {
        // The change ends exactly at the range start and sticks or is pulled left, so the range
        // absorbs it and only its end moves.
        convertedSelectionEnd += diff
      }
      else if (convertedSelectionStart >= oldEndOffset) {
        convertedSelectionStart += diff
        convertedSelectionEnd += diff
      }
      else if (convertedSelectionStart <= startOffset && oldEndOffset <= convertedSelectionEnd && !isVerifiable) {
        // An unverifiable range enclosing the change keeps its start and takes the delta on its
        // end; e.g. 2..10 around a 3-char deletion at 4 gives 2..7.
        convertedSelectionEnd += diff
      }
      else {
        return null
      }
    }
    return TextRange(convertedSelectionStart, convertedSelectionEnd)
  }

  /**
   * Moves one offset through the same changes as shiftRange, returning -1 for an unknown version,
   * a Reset, or a point inside replaced text; e.g. offset 10 after a 2-char insert at 4 becomes
   * 12.
   */
  override fun shiftOnePoint(v: AbstractDocumentVersion, offset: Int, isStickingToRight: Boolean): Int {
    val version = (v as DocumentVersion).value

    if (!acknowledgeVersion(version)) return -1

    var offsetTmp = offset

    for ((changeVersion, ch) in history) {
      if (!(changeVersion > version && ch.kind != PromoteVersion)) continue
      if (ch.kind == Reset) return  -1

      val oldLength = ch.old.length
      val startOffset =  ch.startOffset
      val oldET = startOffset + oldLength

      val diff = delta(ch)

      when {
        offsetTmp < startOffset -> continue
        offsetTmp > oldET -> offsetTmp += diff
        // A point inside replaced text cannot be mapped; a point at a pure insertion (old text
        // empty) moves with it only when sticking to the right, else it stays.
        oldLength != 0 -> // the point lies inside the replaced text
          return -1
        isStickingToRight -> offsetTmp += diff
      }
    }
    return offsetTmp
  }

  /**
   * Logs an error and fails when the version was never recorded or was trimmed or discarded;
   * otherwise latestKnownSlaveVersion only ever grows here.
   */
  private fun acknowledgeVersion(version : TextBufferVersion) : Boolean{
    if (!history.containsKey(version)){
      LOG.error("Change $version cannot be found in history. ")
      return false
    }

    if (latestKnownSlaveVersion < version) latestKnownSlaveVersion = version
    return true
  }

  private fun onHistoryChanged(change: RdTextChange) {
    // Files the change under the buffer version as read when the event fires.
    history[textBuffer.bufferVersion] = change
    if (LOG.isTraceEnabled) LOG.trace("Adding change $change to version ${textBuffer.bufferVersion}")
  }

  private fun onVersionDiscarded(version: TextBufferVersion) {
    if (LOG.isTraceEnabled) LOG.trace("Discarding change with version $version")

    // A later shift from this version fails acknowledgement, while changes after it stay in the
    // map.
    history.remove(version)
  }
}
