/*
 * Attaches a data source of any type to a media extractor or a metadata retriever.
 */
package media

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever

interface DataSourceBinder {
    fun setExtractorSource(extractor: MediaExtractor, source: Any)
    fun setRetrieverSource(retriever: MediaMetadataRetriever, source: Any)
}
