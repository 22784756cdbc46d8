/*
 * A plain data holder that pairs a state string with one nested record of insurance details. Every
 * field is a String with a matching getter and setter. Values are stored exactly as given, with no
 * parsing or validation, so prices, times and statuses stay text. Nothing is set at construction,
 * so every field is null until its setter runs. The toString methods print the whole structure,
 * with the outer one pulling in the nested record's text through string concatenation.
 */
package com.fw.gps.model;

public class InsuaranceBean {

	/**
	 * Kept as raw text and never checked here, so any value, including null, is accepted.
	 */
	private String state;

	/**
	 * Stays null until setInsurance is called; in that case toString prints "insurance=null"
	 * instead of failing.
	 */
	private InsuranceBean insurance;

	@Override
	public String toString() {
		// Concatenating the nested object calls its toString implicitly, so the output embeds
		// every nested field.
		return "InsuaranceBean [state=" + state + ", insurance=" + insurance + "]";
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public InsuranceBean getInsurance() {
		return insurance;
	}

	public void setInsurance(InsuranceBean insurance) {
		this.insurance = insurance;
	}

	/**
	 * Static, so it can be built and filled without an outer instance and then attached through
	 * setInsurance.
	 */
	public static class InsuranceBean{

		/**
		 * Field names start with capitals, yet the accessor names still give one property per
		 * field, for example getID and setID for ID.
		 */
		private String ID;//	保险ID
		private String Name;//	被保险人姓名
		private String IDCard;//	被保险人身份证号
		private String Mobile;//	被保险人手机号码
		private String VIN;//	车架号
		/**
		 * Nine fixed image and status pairs take the place of a list, so adding a tenth means a
		 * new field pair, four accessors and a new toString entry.
		 */
		private String Img1;
		private String Img1Status;
		private String Img2;
		private String Img2Status;
		private String Img3;
		private String Img3Status;
		private String Img4;
		private String Img4Status;
		private String Img5;
		private String Img5Status;
		private String Img6;
		private String Img6Status;
		private String Img7;
		private String Img7Status;
		private String Img8;
		private String Img8Status;
		private String Img9;
		private String Img9Status;
		private String CreateTime;//	保险创建时间
		private String InsuranceNO;//	保险单号
		/**
		 * Amounts are strings, so any caller doing arithmetic must parse them and handle null or
		 * malformed text itself.
		 */
		private String IndemnityPrice;//	理赔金额
		private String InsurancePrice;//	保险金额
		private String InsuranceStatus;//	保险状态
		private String InsuranceDescribe;//	保险状态描述
		private String ServicePhone;//服务电话

        /**
         * Declared apart from the other accessors, but ServicePhone still appears last in
         * toString.
         */
        public String getServicePhone() {
            return ServicePhone;
        }

        public void setServicePhone(String servicePhone) {
            ServicePhone = servicePhone;
        }

        @Override
		public String toString() {
			// Fields are printed in declaration order, and null fields show as the word null.
			return "InsuranceBean [ID=" + ID + ", Name=" + Name + ", IDCard=" + IDCard + ", Mobile=" + Mobile
					+ ", VIN=" + VIN + ", Img1=" + Img1 + ", Img1Status=" + Img1Status + ", Img2=" + Img2
					+ ", Img2Status=" + Img2Status + ", Img3=" + Img3 + ", Img3Status=" + Img3Status + ", Img4=" + Img4
					+ ", Img4Status=" + Img4Status + ", Img5=" + Img5 + ", Img5Status=" + Img5Status + ", Img6=" + Img6
					+ ", Img6Status=" + Img6Status + ", Img7=" + Img7 + ", Img7Status=" + Img7Status + ", Img8=" + Img8
					+ ", Img8Status=" + Img8Status + ", Img9=" + Img9 + ", Img9Status=" + Img9Status + ", CreateTime="
					+ CreateTime + ", InsuranceNO=" + InsuranceNO + ", IndemnityPrice=" + IndemnityPrice
					+ ", InsurancePrice=" + InsurancePrice + ", InsuranceStatus=" + InsuranceStatus
					+ ", InsuranceDescribe=" + InsuranceDescribe + ", ServicePhone=" + ServicePhone + "]";
		}
		public String getID() {
			return ID;
		}

		/**
		 * The assignment needs no this qualifier because the parameter name differs in case from
		 * the field; giving them the same name would turn this into a self-assignment.
		 */
		public void setID(String iD) {
			ID = iD;
		}

		public String getName() {
			return Name;
		}

		public void setName(String name) {
			Name = name;
		}

		public String getIDCard() {
			return IDCard;
		}

		public void setIDCard(String iDCard) {
			IDCard = iDCard;
		}

		public String getMobile() {
			return Mobile;
		}

		public void setMobile(String mobile) {
			Mobile = mobile;
		}

		public String getVIN() {
			return VIN;
		}

		public void setVIN(String vIN) {
			VIN = vIN;
		}

		public String getImg1() {
			return Img1;
		}

		public void setImg1(String img1) {
			Img1 = img1;
		}

		public String getImg1Status() {
			return Img1Status;
		}

		public void setImg1Status(String img1Status) {
			Img1Status = img1Status;
		}

		public String getImg2() {
			return Img2;
		}

		public void setImg2(String img2) {
			Img2 = img2;
		}

		public String getImg2Status() {
			return Img2Status;
		}

		public void setImg2Status(String img2Status) {
			Img2Status = img2Status;
		}

		public String getImg3() {
			return Img3;
		}

		public void setImg3(String img3) {
			Img3 = img3;
		}

		public String getImg3Status() {
			return Img3Status;
		}

		public void setImg3Status(String img3Status) {
			Img3Status = img3Status;
		}

		public String getImg4() {
			return Img4;
		}

		public void setImg4(String img4) {
			Img4 = img4;
		}

		public String getImg4Status() {
			return Img4Status;
		}

		public void setImg4Status(String img4Status) {
			Img4Status = img4Status;
		}

		public String getImg5() {
			return Img5;
		}

		public void setImg5(String img5) {
			Img5 = img5;
		}

		public String getImg5Status() {
			return Img5Status;
		}

		public void setImg5Status(String img5Status) {
			Img5Status = img5Status;
		}

		public String getImg6() {
			return Img6;
		}

		public void setImg6(String img6) {
			Img6 = img6;
		}

		public String getImg6Status() {
			return Img6Status;
		}

		public void setImg6Status(String img6Status) {
			Img6Status = img6Status;
		}

		public String getImg7() {
			return Img7;
		}

		public void setImg7(String img7) {
			Img7 = img7;
		}

		public String getImg7Status() {
			return Img7Status;
		}

		public void setImg7Status(String img7Status) {
			Img7Status = img7Status;
		}

		public String getImg8() {
			return Img8;
		}

		public void setImg8(String img8) {
			Img8 = img8;
		}

		public String getImg8Status() {
			return Img8Status;
		}

		public void setImg8Status(String img8Status) {
			Img8Status = img8Status;
		}

		public String getImg9() {
			return Img9;
		}

		public void setImg9(String img9) {
			Img9 = img9;
		}

		public String getImg9Status() {
			return Img9Status;
		}

		public void setImg9Status(String img9Status) {
			Img9Status = img9Status;
		}

		public String getCreateTime() {
			return CreateTime;
		}

		public void setCreateTime(String createTime) {
			CreateTime = createTime;
		}

		/**
		 * InsuranceNO is a separate field from ID, so each has its own accessors and its own
		 * toString entry.
		 */
		public String getInsuranceNO() {
			return InsuranceNO;
		}

		public void setInsuranceNO(String insuranceNO) {
			InsuranceNO = insuranceNO;
		}

		public String getIndemnityPrice() {
			return IndemnityPrice;
		}

		public void setIndemnityPrice(String indemnityPrice) {
			IndemnityPrice = indemnityPrice;
		}

		public String getInsurancePrice() {
			return InsurancePrice;
		}

		public void setInsurancePrice(String insurancePrice) {
			InsurancePrice = insurancePrice;
		}

		/**
		 * Status and its description are independent strings, and nothing here keeps them
		 * consistent.
		 */
		public String getInsuranceStatus() {
			return InsuranceStatus;
		}

		public void setInsuranceStatus(String insuranceStatus) {
			InsuranceStatus = insuranceStatus;
		}

		public String getInsuranceDescribe() {
			return InsuranceDescribe;
		}

		public void setInsuranceDescribe(String insuranceDescribe) {
			InsuranceDescribe = insuranceDescribe;
		}
	}
}
