/*
 * Lists the content keys whose strings become the path suffix of a content request; each key is a
 * singleton carrying its string. Faq groups its variants into nested Title and Content pairs, and
 * several titles share one string, so distinct objects can produce identical requests.
 */
package com.melriro.mobile.android.portal.content

/**
 * The private constructor on a sealed class keeps every key inside this file, so when-expressions
 * over Key can be exhaustive.
 */
sealed class Key private constructor(
    val contentKey: String,
) {
    object None : Key("")

    object ContactUs : Key("contactUs.message.pageContent")

    object PrivacyPolicyPageTitle : Key("privacyPolicy.page.title")
    object PrivacyPolicyPageContent : Key("privacyPolicy.message.pageContent")

    object TermsAndConditionPageTitle : Key("termsAndConditions.page.title")
    object TermsAndConditionPageContent : Key("termsAndConditions.message.pageContent")
    object TermsAndConditionInsurancePartnerName :
        Key("termsAndConditions.key.insurancePartner.name")

    object TermsAndConditionInsurancePartnerEmailAddress :
        Key("termsAndConditions.key.insurancePartner.emailAddress")

    /**
     * Faq itself is not a Key; only its nested Title and Content objects are, and each variant
     * needs both.
     */
    object Faq {
        object Default {
            object Title : Key("faq.page.title")
            object Content : Key("faq.message.faqContent")
        }

        object Obd {
            object Title : Key("faq.page.title")
            object Content : Key("faq.message.faqContent.obd")
        }

        object BtObd {
            object Title : Key("faq.page.title")
            object Content : Key("faq.message.faqContent.bluetooth.obd")
        }

        object Tbyb {
            object Title : Key("tbyb.faq.page.title")
            object Content : Key("tryAndBuy.faq.message.faqContent")
        }

        object TbybObd {
            object Title : Key("tbyb.faq.page.title")
            object Content : Key("tryAndBuy.faq.message.faqContent.obd")
        }

        object Wtw {
            object Title : Key("faq.page.title")
            object Content : Key("faq.message.faqContent.wtw")
        }

        object WtwObd {
            object Title : Key("faq.page.title")
            object Content : Key("faq.message.faqContent.wtw.obd")
        }
    }
}
