/*
 * Route 53 client whose operations all come unchanged from its abstract base.
 */
package pl.beltenex.commons.aws.test;

import com.amazonaws.services.route53.AbstractAmazonRoute53;

public class AmazonRoute53Stub extends AbstractAmazonRoute53 {
}
