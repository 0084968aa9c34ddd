// Stand-in for the engine's accessibility object, a host class these machines lack.
// The platform-view controllers only store it while they are attached.
package io.flutter.view

/**
 * Empty here, unlike Flutter's `AccessibilityBridge`, which has a constructor and many members.
 */
class AccessibilityBridge
