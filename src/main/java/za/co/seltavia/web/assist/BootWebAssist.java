package za.co.seltavia.web.assist;

/**
 * Boot class of the web module, which this repository does not hold. BootUWE only uses it as the
 * anchor for its uwelocal.jks lookup.
 */
public class BootWebAssist
{
}
