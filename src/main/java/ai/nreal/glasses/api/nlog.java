package ai.nreal.glasses.api;

import ai.nreal.glasses.control.XLog;

/**
 * The glasses' log as glasses_api names it: XLog's logging under glasses_api's package.
 */
public class nlog extends XLog {
}
