// Stand-in for the host's FrontendMarkupAdapterFactory: what a language registers (backend.markup.adapterFactory) to show the backend's markup in its files.
package com.jetbrains.rdclient.daemon

interface FrontendMarkupAdapterFactory
