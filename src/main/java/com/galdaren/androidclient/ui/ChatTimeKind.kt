/*
 * Lists four chat time kinds: Time, Assistant, Scheduler and Project.
 */
package com.galdaren.androidclient.ui

enum class ChatTimeKind { Time, Assistant, Scheduler, Project }
