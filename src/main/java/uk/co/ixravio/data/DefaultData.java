/*
 * Holds two fixed option lists as single strings, one for photo types and one for clients.
 */
package uk.co.ixravio.data;

public class DefaultData {
    /**
     * Entries are separated by newlines; each is a numeric id and a label, each followed by a bar.
     */
    public static final String PHOTO_OPTIONS_DEFAULT = "19|Completed A537|\n310|Completed A55|\n21|Completed Checksheets|\n20|Completed Job Pack|\n3|Damage|\n6|Defect|\n15|Eng Comp|\n17|Final Measure|\n12|Finished for day - Site left clean and tidy|\n5|In Progress SLG|\n1|Job details|\n18|Job Pack|\n13|Leaving Site|\n10|Pre-start - Chapter 8|\n9|Pre-start - Existing Defects|\n11|Pre-start - Permit/Notice board|\n8|Pre-start - Third Party works|\n22|Receipts/Invoices|\n14|Returning to Site|\n403|Risk Assessment [CTM]|\n16|Service Markings|\n2|Site Clear|\n7|Site Clear Defect|\n99|Sketch|\n401|Start Permit/ Send to Office [CTM]|\n4|Survey|\n100|telemetry|";
    /**
     * Same id|label| format as the photo options.
     */
    public static final String CLIENT_OPTIONS_DEFAULT = "5|Northfield Services|\n2|Harbour Networks|\n4|Westbrook Civils|\n3|Valley Power Utilities|";
}
