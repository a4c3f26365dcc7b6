/*
 * Stands in for the IAM client in tests by keeping roles, instance profiles and policies in maps
 * held by the shared AwsCloud state instead of calling a service. Each public request method reads
 * names from the request and runs one or more throwWhen guards, which raise an
 * AmazonIdentityManagementException carrying a short code. It then changes the maps through a
 * private helper and builds a result. A role exists exactly when it is a key of policiesPerRole,
 * and an instance profile exactly when it is a key of rolesPerInstanceProfile. The guards must
 * therefore run before the helpers that call get on those maps. ARNs are not stored; every result
 * builds them with arnPrefixed.
 */
package pl.beltenex.commons.aws.test;

import com.amazonaws.services.identitymanagement.AbstractAmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AddRoleToInstanceProfileRequest;
import com.amazonaws.services.identitymanagement.model.AddRoleToInstanceProfileResult;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.CreateInstanceProfileRequest;
import com.amazonaws.services.identitymanagement.model.CreateInstanceProfileResult;
import com.amazonaws.services.identitymanagement.model.CreateRoleRequest;
import com.amazonaws.services.identitymanagement.model.CreateRoleResult;
import com.amazonaws.services.identitymanagement.model.DeleteInstanceProfileRequest;
import com.amazonaws.services.identitymanagement.model.DeleteInstanceProfileResult;
import com.amazonaws.services.identitymanagement.model.DeleteRoleRequest;
import com.amazonaws.services.identitymanagement.model.DeleteRoleResult;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.GetInstanceProfileRequest;
import com.amazonaws.services.identitymanagement.model.GetInstanceProfileResult;
import com.amazonaws.services.identitymanagement.model.GetRoleRequest;
import com.amazonaws.services.identitymanagement.model.GetRoleResult;
import com.amazonaws.services.identitymanagement.model.InstanceProfile;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListServerCertificatesResult;
import com.amazonaws.services.identitymanagement.model.Policy;
import com.amazonaws.services.identitymanagement.model.RemoveRoleFromInstanceProfileRequest;
import com.amazonaws.services.identitymanagement.model.RemoveRoleFromInstanceProfileResult;
import com.amazonaws.services.identitymanagement.model.Role;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AmazonIdentityManagementStub extends AbstractAmazonIdentityManagement {

    /**
     * The maps are fetched from this holder on every call rather than cached here, so changes made
     * to its state elsewhere are seen at once.
     */
    private final AwsCloud awsCloud;

    public AmazonIdentityManagementStub(AwsCloud awsCloud) {
        this.awsCloud = awsCloud;
    }

    /**
     * Returns only the name and a built ARN; attached policies are not included, and an unknown
     * name fails with RoleDoesNotExist.
     */
    public GetRoleResult getRole(GetRoleRequest request) {
        String roleName = request.getRoleName();

        throwWhenRoleDoesNotExist(roleName);

        return new GetRoleResult().withRole(new Role()
                .withRoleName(roleName)
                .withArn(arnPrefixed(IamResource.ROLE, roleName))
        );
    }

    public CreateRoleResult createRole(CreateRoleRequest request) {
        String roleName = request.getRoleName();

        // Without this guard, a second create with the same name would replace the role's policy
        // list with an empty one, because the map put overwrites.
        throwWhenRoleAlreadyExists(roleName);

        createRole(roleName);

        return new CreateRoleResult().withRole(new Role()
                .withRoleName(roleName)
                .withArn(arnPrefixed(IamResource.ROLE, roleName))
        );
    }

    public DeleteRoleResult deleteRole(DeleteRoleRequest request) {
        String roleName = request.getRoleName();

        throwWhenRoleDoesNotExist(roleName);

        // Removes the role's key and its policy list; the role name is left in any instance
        // profile lists that hold it.
        deleteRole(roleName);

        return new DeleteRoleResult();
    }

    /**
     * Maps every name in the state's policies list to a Policy with an ARN built from that name,
     * returned as one untruncated page; an empty list gives an empty result.
     */
    public ListPoliciesResult listPolicies() {
        List<Policy> awsPolicies = policies().stream()
                .map(policyName -> new Policy().withPolicyName(policyName)
                        .withArn(arnPrefixed(IamResource.POLICY, policyName))
                ).collect(Collectors.toList());

        return new ListPoliciesResult().withPolicies(awsPolicies).withIsTruncated(false);
    }

    /**
     * Every request field, such as a scope or marker, is ignored.
     */
    @Override
    public ListPoliciesResult listPolicies(ListPoliciesRequest request) {
        return listPolicies();
    }

    public ListAttachedRolePoliciesResult listAttachedRolePolicies(ListAttachedRolePoliciesRequest request) {
        String roleName = request.getRoleName();

        throwWhenRoleDoesNotExist(roleName);

        // The guard above makes this get non-null; each stored ARN becomes an AttachedPolicy with
        // only its ARN set and no policy name.
        List<AttachedPolicy> attachedPolicies = policiesPerRole().get(roleName).stream()
                .map(policyArn -> new AttachedPolicy().withPolicyArn(policyArn))
                .collect(Collectors.toList());

        return new ListAttachedRolePoliciesResult().withAttachedPolicies(attachedPolicies);
    }

    public AttachRolePolicyResult attachRolePolicy(AttachRolePolicyRequest request) {
        String roleName = request.getRoleName();
        String policyArn = request.getPolicyArn();

        // Only the role is checked: the ARN is not looked up among the policies, and attaching the
        // same ARN twice stores it twice in the role's list.
        throwWhenRoleDoesNotExist(roleName);

        attachRolePolicy(roleName, policyArn);

        return new AttachRolePolicyResult();
    }

    public DetachRolePolicyResult detachRolePolicy(DetachRolePolicyRequest request) {
        String roleName = request.getRoleName();
        String policyArn = request.getPolicyArn();

        throwWhenRoleDoesNotExist(roleName);
        // Must follow the role check, because it calls get on the role's list and a missing role
        // would give null there.
        throwWhenRoleDoesNotContainPolicy(roleName, policyArn);

        // List.remove drops only the first matching ARN, so after attaching the same ARN twice and
        // detaching once, one copy remains.
        detachRolePolicy(roleName, policyArn);

        return new DetachRolePolicyResult();
    }

    public GetInstanceProfileResult getInstanceProfile(GetInstanceProfileRequest request) {
        String instanceProfileName = request.getInstanceProfileName();

        throwWhenInstanceProfileDoesNotExist(instanceProfileName);

        // Roles are returned by name only; their ARNs are not filled in.
        List<Role> roles = rolesPerInstanceProfile().get(instanceProfileName).stream()
                .map(roleName -> new Role().withRoleName(roleName))
                .collect(Collectors.toList());

        return new GetInstanceProfileResult().withInstanceProfile(new InstanceProfile()
                .withInstanceProfileName(instanceProfileName)
                .withArn(arnPrefixed(IamResource.INSTANCE_PROFILE, instanceProfileName))
                .withRoles(roles));
    }

    public CreateInstanceProfileResult createInstanceProfile(CreateInstanceProfileRequest request) {
        String instanceProfileName = request.getInstanceProfileName();

        // A second create with the same name fails here instead of emptying the existing profile's
        // role list.
        throwWhenInstanceProfileAlreadyExists(instanceProfileName);

        createInstanceProfile(instanceProfileName);

        return new CreateInstanceProfileResult().withInstanceProfile(new InstanceProfile()
                .withInstanceProfileName(instanceProfileName)
                .withArn(arnPrefixed(IamResource.INSTANCE_PROFILE, instanceProfileName)));
    }

    public DeleteInstanceProfileResult deleteInstanceProfile(DeleteInstanceProfileRequest request) {
        String instanceProfileName = request.getInstanceProfileName();

        throwWhenInstanceProfileDoesNotExist(instanceProfileName);

        deleteInstanceProfile(instanceProfileName);

        return new DeleteInstanceProfileResult();
    }

    public AddRoleToInstanceProfileResult addRoleToInstanceProfile(AddRoleToInstanceProfileRequest request) {
        String roleName = request.getRoleName();
        String instanceProfileName = request.getInstanceProfileName();

        throwWhenRoleDoesNotExist(roleName);
        throwWhenInstanceProfileDoesNotExist(instanceProfileName);

        // The name is added without looking for a copy, so adding the same role twice lists it
        // twice in getInstanceProfile.
        addRoleToInstanceProfile(roleName, instanceProfileName);

        return new AddRoleToInstanceProfileResult();
    }

    public RemoveRoleFromInstanceProfileResult removeRoleFromInstanceProfile(RemoveRoleFromInstanceProfileRequest request) {
        String instanceProfileName = request.getInstanceProfileName();
        String roleName = request.getRoleName();

        // Order matters: the membership check calls get on the profile's list, so the profile must
        // be known to exist first, and the role check makes an unknown role fail with
        // RoleDoesNotExist rather than InstanceProfileDoesNotContainThisRole.
        throwWhenInstanceProfileDoesNotExist(instanceProfileName);
        throwWhenRoleDoesNotExist(roleName);
        throwWhenInstanceProfileDoesNotContainRole(instanceProfileName, roleName);

        removeRoleFromInstanceProfile(roleName, instanceProfileName);

        return new RemoveRoleFromInstanceProfileResult();
    }

    /**
     * Reports no certificates; the stub state has nowhere to hold them.
     */
    public ListServerCertificatesResult listServerCertificates() {
        return new ListServerCertificatesResult();
    }

    private void throwWhenRoleDoesNotExist(String roleName) {
        if (!policiesPerRole().containsKey(roleName)) {
            throwAmazonIamException("RoleDoesNotExist");
        }
    }

    private void throwWhenRoleAlreadyExists(String roleName) {
        if (policiesPerRole().containsKey(roleName)) {
            throwAmazonIamException("RoleAlreadyExists");
        }
    }

    private void throwWhenRoleDoesNotContainPolicy(String roleName, String policyArn) {
        if (!policiesPerRole().get(roleName).contains(policyArn)) {
            throwAmazonIamException("RoleDoesNotContainThisPolicy");
        }
    }

    private void throwWhenInstanceProfileDoesNotExist(String instanceProfileName) {
        if (!rolesPerInstanceProfile().containsKey(instanceProfileName)) {
            throwAmazonIamException("InstanceProfileDoesNotExist");
        }
    }

    private void throwWhenInstanceProfileAlreadyExists(String instanceProfileName) {
        if (rolesPerInstanceProfile().containsKey(instanceProfileName)) {
            throwAmazonIamException("InstanceProfileAlreadyExists");
        }
    }

    private void throwWhenInstanceProfileDoesNotContainRole(String instanceProfileName, String roleName) {
        if (!rolesPerInstanceProfile().get(instanceProfileName).contains(roleName)) {
            throwAmazonIamException("InstanceProfileDoesNotContainThisRole");
        }
    }

    /**
     * The error code becomes the exception message, which is how callers can tell the failure
     * cases apart.
     */
    private void throwAmazonIamException(String errorCode) {
        throw new AmazonIdentityManagementException(errorCode);
    }

    /**
     * A role is created by adding its key with an empty, mutable list; attach and detach then edit
     * that list in place.
     */
    private void createRole(String roleName) {
        policiesPerRole().put(roleName, Lists.newArrayList());
    }

    /**
     * Returns the removed policy list, or null if the key was absent; the public deleteRole
     * ignores it.
     */
    private List<String> deleteRole(String roleName) {
        return policiesPerRole().remove(roleName);
    }

    private List<String> createInstanceProfile(String instanceProfileName) {
        return rolesPerInstanceProfile().put(instanceProfileName, Lists.newArrayList());
    }

    private void deleteInstanceProfile(String instanceProfileName) {
        rolesPerInstanceProfile().remove(instanceProfileName);
    }

    private void attachRolePolicy(String roleName, String policyArn) {
        policiesPerRole().get(roleName).add(policyArn);
    }

    private void detachRolePolicy(String roleName, String policyArn) {
        policiesPerRole().get(roleName).remove(policyArn);
    }

    private void addRoleToInstanceProfile(String roleName, String instanceProfileName) {
        rolesPerInstanceProfile().get(instanceProfileName).add(roleName);
    }

    private void removeRoleFromInstanceProfile(String roleName, String instanceProfileName) {
        rolesPerInstanceProfile().get(instanceProfileName).remove(roleName);
    }

    /**
     * Maps role name to attached policy ARNs; its key set is the set of existing roles.
     */
    private Map<String, List<String>> policiesPerRole() {
        return awsCloud.iam().state().policiesPerRole;
    }

    /**
     * Maps instance profile name to the names of its roles; its key set is the set of existing
     * profiles.
     */
    private Map<String, List<String>> rolesPerInstanceProfile() {
        return awsCloud.iam().state().rolesPerInstanceProfile;
    }

    /**
     * Names reported by listPolicies; nothing in this class adds to it.
     */
    private List<String> policies() {
        return awsCloud.iam().state().policies;
    }

    /**
     * Each type string is the path segment placed before the resource name in a built ARN.
     */
    public static enum IamResource {
        ROLE("role"),
        INSTANCE_PROFILE("instance-profile"),
        POLICY("policy");

        private final String type;

        IamResource(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Joins a fixed account prefix, the type and the name, so POLICY and "s3-read" give a string
     * ending in ":policy/s3-read"; the same input always gives the same ARN, so tests can compute
     * expected ARNs with this method.
     */
    public static String arnPrefixed(IamResource resource, String name) {
        return "arn:aws:iam::012345678901:" + resource.getType() + "/" + name;
    }

}
