/*
 * Adds nothing, so it serves ServiceEndpoint's primary and backup paths unchanged.
 */
package co.mellevel.lib.vip.endpoint;

public class DefaultEndpoint extends ServiceEndpoint {
}
