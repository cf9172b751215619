// Stub portal: the Messages area's paths (filled in by its issue).
package portalstub;

final class Messages {
    final PortalStub stub;

    Messages(PortalStub stub) { this.stub = stub; }
}
