// Stand-in for linkedin-j's UpdateContent bean: what an update is about (setters chain).
package com.google.code.linkedinapi.schema;

/**
 * Setters here return this so calls can chain, unlike linkedin-j's beans, whose setters return
 * nothing.
 */
public class UpdateContent {
	private Person person;
	private Company company;
	private CompanyProfileUpdate companyProfileUpdate;
	private CompanyPersonUpdate companyPersonUpdate;
	private CompanyStatusUpdate companyStatusUpdate;
	private UpdateAction updateAction;

	public Person getPerson() { return person; }
	public Company getCompany() { return company; }
	public CompanyProfileUpdate getCompanyProfileUpdate() { return companyProfileUpdate; }
	public CompanyPersonUpdate getCompanyPersonUpdate() { return companyPersonUpdate; }
	public CompanyStatusUpdate getCompanyStatusUpdate() { return companyStatusUpdate; }
	public UpdateAction getUpdateAction() { return updateAction; }

	public UpdateContent setPerson(Person v) { person = v; return this; }
	public UpdateContent setCompany(Company v) { company = v; return this; }
	public UpdateContent setCompanyProfileUpdate(CompanyProfileUpdate v) { companyProfileUpdate = v; return this; }
	public UpdateContent setCompanyPersonUpdate(CompanyPersonUpdate v) { companyPersonUpdate = v; return this; }
	public UpdateContent setCompanyStatusUpdate(CompanyStatusUpdate v) { companyStatusUpdate = v; return this; }
	public UpdateContent setUpdateAction(UpdateAction v) { updateAction = v; return this; }
}
