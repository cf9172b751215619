// Stub portal: the Money area's paths (filled in by its issue).
package portalstub;

final class Money {
    final PortalStub stub;

    Money(PortalStub stub) { this.stub = stub; }
}
