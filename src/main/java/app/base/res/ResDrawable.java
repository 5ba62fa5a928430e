package app.base.res;

// The app's drawable resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResDrawable {

    private ResDrawable() {
    }

    public static final int anyDocument = sdk.R.drawable.any_document;
    public static final int bankLetterReceipt = sdk.R.drawable.bank_letter_receipt;
    public static final int bankStatement = sdk.R.drawable.bank_statement;
    public static final int birthCertificate = sdk.R.drawable.birth_certificate;
    public static final int cprSmartCardCopy = sdk.R.drawable.cpr_smart_card_copy;
    public static final int creditCardStatement = sdk.R.drawable.credit_card_statement;
    public static final int creditDebitCard = sdk.R.drawable.credit_debit_card;
    public static final int defaultDocument = sdk.R.drawable.default_document;
    public static final int drivingLicense = sdk.R.drawable.driving_license;
    public static final int eCommerceReceipt = sdk.R.drawable.e_commerce_receipt;
    public static final int employerLetter = sdk.R.drawable.employer_letter;
    public static final int envelope = sdk.R.drawable.envelope;
    public static final int handwrittenNote = sdk.R.drawable.handwritten_note;
    public static final int idCard = sdk.R.drawable.id_card;
    public static final int insuranceAgreement = sdk.R.drawable.insurance_agreement;
    public static final int insuranceCard = sdk.R.drawable.insurance_card;
    public static final int insurancePolicy = sdk.R.drawable.insurance_policy;
    public static final int leaseAgreement = sdk.R.drawable.lease_agreement;
    public static final int passport = sdk.R.drawable.passport;
    public static final int permanentResidencePermit = sdk.R.drawable.permanent_residence_permit;
    public static final int printedNote = sdk.R.drawable.printed_note;
    public static final int propertyTax = sdk.R.drawable.property_tax;
    public static final int rentAgreement = sdk.R.drawable.rent_agreement;
    public static final int salarySlip = sdk.R.drawable.salary_slip;
    public static final int taxBill = sdk.R.drawable.tax_bill;
    public static final int utilityBill = sdk.R.drawable.utility_bill;
}
