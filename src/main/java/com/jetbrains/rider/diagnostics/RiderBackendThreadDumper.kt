package com.jetbrains.rider.diagnostics

/** Names the provider of the backend's thread dumps in the reports they go into. */
class RiderBackendThreadDumper
