/*
 * Route 53 Domains client that inherits every operation unchanged from its abstract base.
 */
package pl.beltenex.commons.aws.test;

import com.amazonaws.services.route53domains.AbstractAmazonRoute53Domains;

public class AmazonRoute53DomainsStub extends AbstractAmazonRoute53Domains {
}
