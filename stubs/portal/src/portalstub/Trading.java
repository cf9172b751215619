// Stub portal: the Trading area's paths (filled in by its issue).
package portalstub;

final class Trading {
    final PortalStub stub;

    Trading(PortalStub stub) { this.stub = stub; }
}
