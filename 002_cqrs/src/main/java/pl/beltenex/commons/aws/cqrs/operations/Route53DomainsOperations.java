/*
 * Registers domains and turns off their auto-renewal through Route 53 Domains. registerDomain
 * builds the SDK request from this library's request, converting each of the three contacts with
 * toContactDetail, and keeps only the operation id the service returns.
 */
package pl.beltenex.commons.aws.cqrs.operations;

import com.amazonaws.services.route53domains.AmazonRoute53Domains;
import com.amazonaws.services.route53domains.model.ContactDetail;
import com.amazonaws.services.route53domains.model.DisableDomainAutoRenewRequest;
import com.amazonaws.services.route53domains.model.RegisterDomainRequest;

import pl.beltenex.commons.aws.cqrs.model.route53.AwsContactDetails;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsRegisterDomainRequest;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsRegisterDomainResult;

public class Route53DomainsOperations {

    private final AmazonRoute53Domains route53Domains;

    public Route53DomainsOperations(AmazonRoute53Domains route53Domains) {
        this.route53Domains = route53Domains;
    }

    public AwsRegisterDomainResult registerDomain(AwsRegisterDomainRequest request) {
        // The duration and boolean flags pass through as wrappers, so a null one stays unset on
        // the SDK request.
        return new AwsRegisterDomainResult(route53Domains.registerDomain(new RegisterDomainRequest()
                .withDomainName(request.getDomainName())
                .withAutoRenew(request.getAutoRenew())
                .withDurationInYears(request.getDurationYears())
                .withPrivacyProtectAdminContact(request.getProtectAdminContact())
                .withPrivacyProtectRegistrantContact(request.getProtectRegistrantContact())
                .withPrivacyProtectTechContact(request.getProtectTechContact())
                .withAdminContact(toContactDetail(request.getAdminContact()))
                .withRegistrantContact(toContactDetail(request.getRegistrantContact()))
                .withTechContact(toContactDetail(request.getTechContact())))
                .getOperationId());
    }

    public void disableDomainAutoRenewal(String domain) {
        // Only the domain name is sent, and nothing from the response is returned.
        route53Domains.disableDomainAutoRenew(new DisableDomainAutoRenewRequest().withDomainName(domain));
    }

    private ContactDetail toContactDetail(AwsContactDetails details) {
        // Each contact field is copied as is, and the contact type is sent as its enum constant's
        // name, for example "PUBLIC_BODY". A null contact or a null contact type throws
        // NullPointerException here.
        return new ContactDetail()
                .withFirstName(details.getFirstName())
                .withLastName(details.getLastName())
                .withOrganizationName(details.getOrganizationName())
                .withPhoneNumber(details.getPhoneNumber())
                .withContactType(details.getContactType().name())
                .withCountryCode(details.getCountryCode())
                .withCity(details.getCity())
                .withAddressLine1(details.getAddressLine1())
                .withAddressLine2(details.getAddressLine2())
                .withZipCode(details.getZipCode());
    }
}
