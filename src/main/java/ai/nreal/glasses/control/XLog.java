package ai.nreal.glasses.control;

import ai.nreal.glasses.api.nlog;

/**
 * The glasses' log (nlog) under the name the control classes use.
 */
@SuppressWarnings("unused")
final class XLog extends nlog {
}
