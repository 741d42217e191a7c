package com.jetbrains.rider.projectView

/**
 * When queued project-model commands go to the backend: at each flush (Default), or only when
 * someone takes them (Manual).
 */
enum class ProjectModelEventsFlushStrategy {
  Default,
  Manual
}
