// Stand-in for NewPipe Extractor's exception (not served by the registries here).
package org.schabi.newpipe.extractor.exceptions

class ContentNotAvailableException(message: String) : Exception(message)
