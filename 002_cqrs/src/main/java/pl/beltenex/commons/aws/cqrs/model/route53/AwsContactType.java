package pl.beltenex.commons.aws.cqrs.model.route53;

/**
 * The contact types of Route 53 Domains, named as the SDK names them.
 */
public enum AwsContactType {
    PERSON,
    COMPANY,
    ASSOCIATION,
    PUBLIC_BODY,
    RESELLER
}
