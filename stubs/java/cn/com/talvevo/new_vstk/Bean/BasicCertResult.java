package cn.com.talvevo.new_vstk.Bean;

/**
 * Stand-in for the supplier's result of a certificate update; it carries nothing.
 */
public class BasicCertResult {
}
