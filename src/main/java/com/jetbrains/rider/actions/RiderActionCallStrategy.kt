package com.jetbrains.rider.actions

/**
 * Where an action of a language runs, as a language policy decides.
 */
enum class RiderActionCallStrategy {
  FRONTEND_ONLY,
  BACKEND_ONLY,
  BACKEND_FIRST,
  FRONTEND_FIRST
}
