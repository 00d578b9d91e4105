package api;

/**
 * The answer to a report: the live radars around the reported position, the report included.
 */
public class ConfigResponse extends LiveRadarResponse {
}
