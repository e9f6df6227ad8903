package VelvaRix;

/**
 * Part of the licensing stand-in (see LicenseManager): the configuration of an installed licence.
 * None is ever installed here, so it holds nothing.
 */
public class LicenseConfig
{
}
