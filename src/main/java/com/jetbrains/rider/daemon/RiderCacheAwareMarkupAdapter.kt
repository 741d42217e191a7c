package com.jetbrains.rider.daemon

/**
 * A markup adapter that shows the backend's cached highlighting of a document itself, so highlighters kept from an
 * earlier session are not needed there.
 */
interface RiderCacheAwareMarkupAdapter
