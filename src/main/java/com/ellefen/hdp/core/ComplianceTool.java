/*
 * Command-line entry point: it builds one suite object, then runs numbered steps 2, 1 and 3 on it
 * through b.a, in that order, between calls on the suite and its report, and logs any exception.
 */
package com.ellefen.hdp.core;

public class ComplianceTool {

    private static com.ellefen.hdp.util.a log = com.ellefen.hdp.util.a.a(ComplianceTool.class);

    public static void main(String[] args) {
        System.out.println("Starting the thirdparty verification suite");
        log.t("Starting the thirdparty verification suite");
        try {
            a testSuite = new a();
            com.ellefen.hdp.core.report.b report = testSuite.a();
            report.x();
            b.a(2, testSuite).Q();
            b.a(1, testSuite).Q();
            testSuite.a().y();
            b.a(3, testSuite).Q();
            testSuite.i();
            report.A();
            report.M();
            testSuite.h();
        } catch (Exception e) {
            // Any exception skips the remaining steps; the console gets only a short note, while
            // the log keeps the full stack trace.
            System.out.println("Exception(s) encountered.Please check the log file for more information.");
            log.a("Exception in main() method , full stack trace follows:", e);
        }
    }
}
