// Stub portal: the Agency area's paths (filled in by its issue).
package portalstub;

final class Agency {
    final PortalStub stub;

    Agency(PortalStub stub) { this.stub = stub; }
}
