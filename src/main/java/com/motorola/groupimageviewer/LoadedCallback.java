package com.motorola.groupimageviewer;

/**
 * Called when a WorkItem's picture is loaded.
 */
interface LoadedCallback {
}
