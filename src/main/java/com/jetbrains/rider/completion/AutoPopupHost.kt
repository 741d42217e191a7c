package com.jetbrains.rider.completion

/**
 * The project service that opens completion popups the backend asks for (implemented by FrontendAutoPopupHost and
 * its subclasses).
 */
interface AutoPopupHost
