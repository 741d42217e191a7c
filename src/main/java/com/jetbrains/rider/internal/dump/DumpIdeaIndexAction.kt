/*
 * Dumps the sorted paths of project files that already have the trigram index among their indexed
 * states. actionPerformed runs dumpIndexes inside a cancellable modal progress task. dumpIndexes
 * marks the indicator indeterminate and passes a writer from DumpAction.dump to writeTrigramIndex.
 * writeTrigramIndex walks every indexable-files provider, collects the matching files into a
 * path-ordered set, and writes them under a single header.
 */
package com.jetbrains.rider.internal.dump

import com.intellij.find.ngrams.TrigramIndex
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentIterator
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexImpl
import com.intellij.util.indexing.IndexingStamp
import com.intellij.util.indexing.roots.IndexableFilesDeduplicateFilter
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rd.platform.util.applicationEx
import java.io.OutputStreamWriter
import java.util.TreeSet

internal class DumpIdeaIndexAction : DumpAction("IDEA Index") {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.getProject() ?: return
        applicationEx.runProcessWithProgressSynchronously({ dumpIndexes(this, project) }, "Dumping IDEA Indexes...", true, project)
    }

    companion object {
        private fun dumpIndexes(action: DumpIdeaIndexAction, project: Project) {
            // The non-null assertion depends on this running inside the progress task started by
            // actionPerformed, where an indicator is always present.
            val pi = ProgressManager.getInstance().progressIndicator!!
            pi.isIndeterminate = true

            action.dump(project) { writeTrigramIndex(project, it) }
        }

        private fun writeTrigramIndex(project: Project, writer: OutputStreamWriter) {
            // Ordering by path gives a stable alphabetical listing, and because a TreeSet drops
            // entries that compare equal, a path reached through several providers is written only
            // once.
            val trigramIndex = sortedSetOf<VirtualFile>(Comparator { f1, f2 -> f1.path.compareTo(f2.path) })
            val fileBasedIndex = FileBasedIndex.getInstance() as FileBasedIndexImpl
            // Collects every file that has the trigram index among its indexed states
            val processor = ContentIterator { file ->
                val states = IndexingStamp.getNontrivialFileIndexedStates((file as VirtualFileWithId).id)
                if (states.contains(TrigramIndex.INDEX_ID))
                    trigramIndex.add(file)
                return@ContentIterator true
            }
            for (iterator in fileBasedIndex.getIndexableFilesProviders(project)) {
                // A new deduplicate filter is created for each provider; duplicates across
                // providers are collapsed afterwards by the path-keyed set.
                iterator.iterateFiles(project, processor, IndexableFilesDeduplicateFilter.create())
            }
            // The header is written only after the walk finishes, so an empty index still produces
            // the header line alone.
            writer.appendLine("=== Trigram Index ===")
            for (file in trigramIndex) {
                writer.appendLine(file.path)
            }
        }
    }
}
